/*
 * Shows how to call the JavaScript reachability analyzer by hand. It describes one dependency and
 * one vulnerable element, runs a deep analysis of the application folder and prints each trace
 * found, one invocation per line.
 */
package unnamed.example;

import java.io.File;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.agent.via.api.VulnerabilityAnalysisResult;

import lorlerix.via.api.vulnerability.mapping.AnalysisLibVulnerability;
import lorlerix.via.api.vulnerability.mapping.AnalysisVulnerabilityElements;
import lorlerix.via.api.vulnerability.mapping.VulnerableElement;
import lorlerix.via.api.vulnerability.update.AnalysisVulnerabilityTrace;
import lorlerix.via.api.vulnerability.update.GlobalVulnerabilityAnalysisResult;
import unnamed.AgentContext;
import unnamed.AnalysisConfig;
import unnamed.AnalysisType;
import unnamed.JavaScriptReachabilityAnalyzer;
import unnamed.Pair;

/**
 * Runs the JavaScript reachability analysis on the example application (example/app, or the
 * folder given as argument): its dependency text-utils has a vulnerable function in lib/pad.js,
 * lines 1 to 4. Prints the traces from the application to it.
 */
public final class JavaScriptReachabilityExample {

    public static void main(String[] args) {
        // A relative path is taken against the working directory.
        File app = new File(args.length > 0 ? args[0] : "../example/app").getAbsoluteFile();
        // The same string ties together the dependency, the vulnerability and the key of the
        // elements map; all three must match for the element to be checked.
        String sha1 = "example-text-utils-sha1";
        // The dependency is located by the path of its package.json under node_modules.
        DependencyInfo library = new DependencyInfo("text-utils", sha1, new File(app, "node_modules/text-utils/package.json").getPath());
        // The vulnerable element is given as a path inside the package with its first and last
        // line.
        AnalysisLibVulnerability vulnerability = new AnalysisLibVulnerability(sha1, "text-utils", "EXAMPLE-0001",
                Collections.singleton(new VulnerableElement("lib/pad.js", 1, 4, sha1)));
        Map<String, Collection<AnalysisLibVulnerability>> elements = Collections.singletonMap(sha1, Collections.singletonList(vulnerability));
        List<DependencyInfo> dependencies = Collections.singletonList(library);

        // Asks for a deep analysis, rather than a rough one, of a JavaScript application.
        JavaScriptReachabilityAnalyzer analyzer = new JavaScriptReachabilityAnalyzer(
                new AnalysisConfig(AnalysisConfig.JAVASCRIPT_LANG, AnalysisType.DeepAnalysis), new AgentContext());
        // The dependencies go in both as the dependency list and as the last argument; only the
        // first half of the result pair is read below.
        Pair<GlobalVulnerabilityAnalysisResult, Map<String, Map<String, VulnerabilityAnalysisResult.Status>>> result =
                analyzer.analyze(dependencies, app.getPath(), new AnalysisVulnerabilityElements(elements), null, dependencies);

        for (AnalysisVulnerabilityTrace trace : result.first.getAllTraces()) {
            System.out.println(trace.getVulnerability() + ":");
            trace.getCodeInvocations().forEach(invocation -> System.out.println("  " + invocation));
        }
        // the analysis leaves idle pool threads behind
        System.exit(0);
    }
}
