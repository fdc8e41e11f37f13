// Usage: node javaScriptParser.js <file>
// Transpiles <file> to ES5 with Babel and writes, beside it:
//   <file minus extension>_transpiled.js   the transpiled code
//   <file minus extension>_transpiled.map  a JSON array of {generatedLine, originalLine}
const fs = require('fs');
const path = require('path');
const babel = require('@babel/core');
const sourceMap = require('source-map');

const file = path.resolve(process.argv[2]);
const base = file.substring(0, file.length - path.extname(file).length);

const result = babel.transformSync(fs.readFileSync(file, 'utf8'), {
  filename: file,
  babelrc: false,
  configFile: false,
  sourceMaps: true,
  sourceType: 'unambiguous',
  presets: [require.resolve('@babel/preset-env')]
});

const mappings = [];
new sourceMap.SourceMapConsumer(result.map).eachMapping(m => {
  mappings.push({ generatedLine: m.generatedLine, originalLine: m.originalLine });
});

fs.writeFileSync(base + '_transpiled.js', result.code);
fs.writeFileSync(base + '_transpiled.map', JSON.stringify(mappings));
