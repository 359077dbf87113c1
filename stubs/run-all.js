// Starts the four stand-ins on this machine. Ports come from STUB_PORT (first of four in a row,
// default 18480): payment server, backend, chat, OCR.
const first = Number(process.env.STUB_PORT || 18480);
const base = (n) => `http://127.0.0.1:${first + n}`;
const servers = [
  ['payment', require('./payment-server').create(() => base(0))],
  ['backend', require('./backend').create(() => ({ chat_base: base(2), ocr_url: base(3) }))],
  ['chat', require('./chat').create()],
  ['ocr', require('./ocr').create('stub-id')],
];
servers.forEach(([name, server], i) => server.listen(first + i, '127.0.0.1', () => {
  console.log(`${name} stand-in on ${base(i)}`);
}));
