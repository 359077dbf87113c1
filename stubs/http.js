// Small helpers shared by the stand-ins: read a request body, answer JSON.
exports.body = (req) => new Promise((resolve) => {
  const chunks = [];
  req.on('data', (c) => chunks.push(c));
  req.on('end', () => resolve(Buffer.concat(chunks).toString('utf8')));
});

exports.json = (res, status, obj) => {
  res.writeHead(status, { 'Content-Type': 'application/json; charset=utf-8' });
  res.end(JSON.stringify(obj));
};

exports.parse = (text) => { try { return JSON.parse(text || '{}'); } catch (_) { return null; } };
