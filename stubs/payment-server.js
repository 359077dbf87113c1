// Stand-in for the payment, licence and e-mail sign-in server that BillingApi and EmailAuthApi
// call (not the real service). Orders stay unpaid, the licence side always refuses, and e-mail
// codes are printed to this process's log instead of being mailed.
const http = require('http');
const crypto = require('crypto');
const { body, json, parse } = require('./http');

exports.create = (selfBase) => {
  const devices = new Map();
  const orders = new Map();
  const codes = new Map();
  const bindings = new Map();
  const refuse = { errcode: 0, active: false, items: [] };

  return http.createServer(async (req, res) => {
    const url = new URL(req.url, 'http://stub');
    const data = req.method === 'POST' ? parse(await body(req)) : {};
    if (data === null) return json(res, 400, { errcode: 400, errmsg: 'bad json' });
    const email = (data.email || '').trim().toLowerCase();
    switch (url.pathname) {
      case '/register':
        devices.set(data.install_id, data);
        console.log(`payment: registered ${data.install_id} (${data.model})`);
        return json(res, 200, { errcode: 0 });
      case '/create': {
        const id = 'ORD' + Date.now() + crypto.randomInt(1000, 9999);
        orders.set(id, { order_id: id, sku_id: data.sku_id, status: 'WP' });
        console.log(`payment: order ${id} for ${data.sku_id}`);
        return json(res, 200, { errcode: 0, order_id: id, pay_url: `${selfBase()}/pay/${id}` });
      }
      case '/query': {
        const order = orders.get(url.searchParams.get('order_id'));
        if (!order) return json(res, 200, { errcode: 404, errmsg: '订单不存在' });
        console.log(`payment: query ${order.order_id} -> ${order.status}`);
        return json(res, 200, { errcode: 0, ...order });
      }
      case '/restore':
      case '/entitlement':
      case '/entitlement/byemail':
        return json(res, 200, refuse);
      case '/email/send': {
        if (!email) return json(res, 200, { errcode: 1, errmsg: '请输入邮箱' });
        const code = String(crypto.randomInt(100000, 999999));
        codes.set(email, code);
        console.log(`payment: email code for ${email}: ${code}`);
        return json(res, 200, { errcode: 0 });
      }
      case '/email/login':
        if (!email || codes.get(email) !== String(data.code || '')) {
          return json(res, 200, { errcode: 1, errmsg: '验证码错误或已过期' });
        }
        codes.delete(email);
        bindings.set(email, data.install_id);
        return json(res, 200, { errcode: 0, email });
      case '/email/unbind':
        bindings.delete(email);
        return json(res, 200, { errcode: 0 });
      default:
        if (url.pathname.startsWith('/pay/') && orders.has(url.pathname.slice(5))) {
          res.writeHead(200, { 'Content-Type': 'text/html; charset=utf-8' });
          return res.end(`<p>订单 ${url.pathname.slice(5)} 待支付（演示服务不收款）</p>`);
        }
        return json(res, 404, { errcode: 404, errmsg: 'not found' });
    }
  });
};
