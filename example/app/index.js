const { pad } = require('text-utils');

function banner(title) {
  return pad(title, 20);
}

console.log(banner('report'));
