// EncLink's scheme for the backend stand-in: AES-256-GCM, fresh 12-byte IV, Base64(IV | ciphertext | tag).
const crypto = require('crypto');
const key = crypto.createHash('sha256').update('jev-enc-link-v1').digest();

exports.seal = (text) => {
  const iv = crypto.randomBytes(12);
  const c = crypto.createCipheriv('aes-256-gcm', key, iv);
  const body = Buffer.concat([c.update(text, 'utf8'), c.final()]);
  return Buffer.concat([iv, body, c.getAuthTag()]).toString('base64');
};

exports.open = (text) => {
  const raw = Buffer.from(text.trim(), 'base64');
  const d = crypto.createDecipheriv('aes-256-gcm', key, raw.subarray(0, 12));
  d.setAuthTag(raw.subarray(raw.length - 16));
  return Buffer.concat([d.update(raw.subarray(12, raw.length - 16)), d.final()]).toString('utf8');
};
