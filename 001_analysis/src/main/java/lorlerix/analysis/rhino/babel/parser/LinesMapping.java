/*
 * Maps the line numbers of a Rhino AST parsed from transpiled JavaScript back to lines of the
 * source it came from. The constructor first loads a JSON array of mappings into a table from
 * generated line to original line. It then walks every node with itself as visitor, so the table
 * must be filled before the walk. Node lines are shifted down by delta before each lookup, and
 * getOriginalLineNumber applies the same shift to later queries.
 */
package lorlerix.analysis.rhino.babel.parser;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.mozilla.javascript.ast.AstNode;
import org.mozilla.javascript.ast.AstRoot;
import org.mozilla.javascript.ast.NodeVisitor;
import org.mozilla.javascript.ast.ScriptNode;

import lorlerix.analysis.rhino.babel.parser.gson.Mapping;
import lorlerix.analysis.utils.LoggerQueueSingleton;

public class LinesMapping implements NodeVisitor {

	public static final Set<String> vulnerableElements = new HashSet<>();

	Map<Integer, Integer> lineMapping = new HashMap<>();
	int delta;
	private LoggerQueueSingleton logger = LoggerQueueSingleton.getInstance();

	public LinesMapping(AstRoot root, File mappingFile, int delta, File rootDir) throws IOException {
		this.delta = delta;
		initLineMapping(mappingFile);
		root.visit(this);
	}

	private void initLineMapping(File mappingFile) throws IOException {
		Gson gson = new Gson();
		JsonReader reader = new JsonReader(new FileReader(mappingFile));
		Mapping[] mappings;
		try {
			mappings = gson.fromJson(reader, Mapping[].class);
		} catch (RuntimeException e) {
			reader.close();
			throw e;
		}
		for (final Mapping current : mappings) {
			final Integer generatedLine = current.getGeneratedLine();
			if (generatedLine > 0 && current.getOriginalLine() != null) {
				if (!lineChangedDuringTranspiled(generatedLine)) {
					lineMapping.put(generatedLine, current.getOriginalLine());
				}
				if (lineBeforeTranspiled(generatedLine) < current.getOriginalLine()) {
					lineMapping.put(generatedLine, current.getOriginalLine());
				}
			}
		}
		try {
			reader.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean visit(AstNode astNode) {
		if (needToChangeMapping(astNode)) {
			changeMappingForNode(astNode);
		}
		// Returning true makes Rhino descend into children, so every node in the tree is
		// rewritten.
		return true;
	}

	private void changeMappingForNode(AstNode astNode) {

		int astLineAfterTranspiled = astNode.getLineno() - delta; // additional line added by parser
		if (lineChangedDuringTranspiled(astLineAfterTranspiled)) {
			astNode.setLineno(lineBeforeTranspiled(astLineAfterTranspiled));
			// Script and function nodes also carry an end line, which is mapped the same way; an
			// unmapped end line keeps its old value and is only logged.
			if (isFunctionOrFile(astNode)) {
				final int endLineAfterTranspiled = ((ScriptNode) astNode).getEndLineno() - delta;
				if (lineChangedDuringTranspiled(endLineAfterTranspiled)) {
					setFunctionEndLineno((ScriptNode) astNode, lineBeforeTranspiled(endLineAfterTranspiled));
				}
				else
				{
					logger.log("line mapping: error parsing function:" + ((ScriptNode) astNode).getSourceName());
				}
			}
		} else {
			if(astNode.getLineno() <= delta) {
				setUnmappedLines(astNode, 0);
			}
			else {
				setUnmappedLines(astNode, Integer.MAX_VALUE);
			}
		}
	}

	private boolean isFunctionOrFile(AstNode astNode) {
		return astNode instanceof ScriptNode;
	}

	private Integer lineBeforeTranspiled(int currentAstLine) {
		return lineMapping.get(currentAstLine);
	}

	private boolean lineChangedDuringTranspiled(int currentAstLine) {
		return lineMapping.containsKey(currentAstLine);
	}

	private boolean needToChangeMapping(AstNode astNode) {
		return astNode != null;
	}

	private void setUnmappedLines(AstNode astNode, int newLineno) {
		astNode.setLineno(newLineno);
		if (isFunctionOrFile(astNode)) {
			setFunctionEndLineno((ScriptNode) astNode, newLineno);
		}
	}

	/**
	 * Writes the private endLineno field declared on ScriptNode through reflection; if that field
	 * is missing or inaccessible, the node keeps its end line and the source name is logged.
	 */
	private void setFunctionEndLineno(ScriptNode astNode, int endLine) {
		try {
			Field endLinenoField = ScriptNode.class.getDeclaredField("endLineno");
			endLinenoField.setAccessible(true);
			endLinenoField.set(astNode, endLine);
		} catch (NoSuchFieldException | IllegalAccessException e) {
			logger.log("Error mapping lines, " + astNode.getSourceName());
		}
	}

	public int getOriginalLineNumber(int lineno) {
		lineno -= delta;
		if (lineno > 0 && lineChangedDuringTranspiled(lineno)) {
			return lineBeforeTranspiled(lineno);
		} else {
			return -1;
		}
	}
}
