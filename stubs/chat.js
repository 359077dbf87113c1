// Stand-in for an OpenAI-compatible chat completions endpoint (a language model is not rebuilt).
// It answers from the request itself: the numbered lines ("1.marker text") of the last user
// message come back as a JSON array of {from, sender, text}; any other message comes back as its
// first non-blank line.
const http = require('http');
const { body, json, parse } = require('./http');

function answer(content) {
  const lines = content.split('\n');
  const numbered = lines.map((l) => /^\s*\d+\.(\S*)\s+(.*)$/.exec(l)).filter((m) => m && m[2].trim());
  if (numbered.length) {
    return JSON.stringify(numbered.map((m) => ({ from: m[1] || 'other', sender: '', text: m[2].trim() })));
  }
  return (lines.find((l) => l.trim()) || '').trim();
}

exports.create = () => http.createServer(async (req, res) => {
  const data = parse(await body(req));
  if (req.method !== 'POST' || !req.url.endsWith('/chat/completions') || !data || !Array.isArray(data.messages)) {
    return json(res, 400, { error: { message: 'expected POST /chat/completions with messages' } });
  }
  const user = [...data.messages].reverse().find((m) => m.role === 'user');
  const text = answer(user ? String(user.content) : '');
  return json(res, 200, {
    id: 'chatcmpl-stub-' + Date.now(),
    object: 'chat.completion',
    model: data.model || '',
    choices: [{ index: 0, message: { role: 'assistant', content: text }, finish_reason: 'stop' }],
  });
});
