// Stand-in for the cloud OCR endpoint in the form TencentOcrClient speaks: POST with X-TC-Action
// and a JSON ImageBase64. The decoded image goes to Debian's tesseract (chi_sim + eng) and its
// lines come back as TextDetections with four-point polygons, top to bottom. Requests must name
// the SecretId that the backend stand-in hands out.
const http = require('http');
const fs = require('fs');
const os = require('os');
const path = require('path');
const { execFile } = require('child_process');
const { body, json, parse } = require('./http');

const cjk = /[\u3000-\u9fff\uff00-\uffef]/;

function lines(tsv) {
  const groups = new Map();
  for (const row of tsv.split('\n').slice(1)) {
    const f = row.split('\t');
    if (f.length < 12 || f[0] !== '5' || !f[11].trim()) continue;
    const k = `${f[2]}.${f[3]}.${f[4]}`;
    const [l, t, w, h] = f.slice(6, 10).map(Number);
    const g = groups.get(k) || { words: [], l, t, r: l + w, b: t + h };
    g.words.push(f[11].trim());
    g.l = Math.min(g.l, l); g.t = Math.min(g.t, t);
    g.r = Math.max(g.r, l + w); g.b = Math.max(g.b, t + h);
    groups.set(k, g);
  }
  return [...groups.values()].sort((a, b) => a.t - b.t).map((g) => ({
    DetectedText: g.words.reduce((s, w) => (s && !(cjk.test(s.slice(-1)) && cjk.test(w[0])) ? s + ' ' : s) + w, ''),
    Polygon: [{ X: g.l, Y: g.t }, { X: g.r, Y: g.t }, { X: g.r, Y: g.b }, { X: g.l, Y: g.b }],
  }));
}

exports.create = (secretId) => http.createServer(async (req, res) => {
  const requestId = 'stub-' + Date.now();
  const data = parse(await body(req));
  const fail = (code, message) => json(res, 200, { Response: { Error: { Code: code, Message: message }, RequestId: requestId } });
  if (req.method !== 'POST' || !req.headers['x-tc-action']) return json(res, 400, { error: 'expected POST with X-TC-Action' });
  const credential = /Credential=([^/,\s]*)/.exec(req.headers.authorization || '');
  if (!credential || credential[1] !== secretId) return fail('AuthFailure.SecretIdNotFound', 'unknown SecretId');
  if (!data || !data.ImageBase64) return fail('InvalidParameter', 'ImageBase64 is required');
  const file = path.join(os.tmpdir(), `ocr-${process.pid}-${Date.now()}.img`);
  fs.writeFileSync(file, Buffer.from(data.ImageBase64, 'base64'));
  execFile('tesseract', [file, 'stdout', '-l', 'chi_sim+eng', 'tsv'], (err, out) => {
    fs.rmSync(file, { force: true });
    if (err) return fail('FailedOperation.ImageDecodeFailed', 'image could not be read');
    json(res, 200, { Response: { TextDetections: lines(out), RequestId: requestId } });
  });
});
