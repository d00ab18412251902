// Stand-in for the restaurant backend, which no registry serves here: the HTTP endpoints the app
// calls, answered from what was posted (or seeded) since start. Data lives in memory only.
// Run: node stubs/server/server.js [port]   (default 3000; prints "listening on <port>")
// The app finds it through the logged-in state: the selected business's api_call_url
// (and socket_url) point here, e.g. "http://127.0.0.1:3000/".
// The socket.io side (package socket.io) attaches to `server` below and reads/writes `store`;
// it relays the tills' events and serves the sync calls the app makes on connect.
const http = require('node:http');

const store = {
  paymentLinks: [], // {id, business_id, amount, link, qr, description, descriptor, created_at}
  orders: [],       // app Order objects, one per unique_id; `id` given here when missing
  onlineOrders: [], // online (web) orders: {id, status: "accepted" | "completed" | ..., is_kitchen_ready, ...}
  tables: [], vouchers: [], taskNotifications: [],
};
let nextId = 1;

const today = (d = new Date()) =>
  `${d.getFullYear()}-${String(d.getMonth() + 1).padStart(2, '0')}-${String(d.getDate()).padStart(2, '0')}`;

// Adds or replaces by `key`; a record without an `id` keeps the one it replaces, or gets a new one.
function upsert(list, record, key) {
  const at = record[key] == null ? -1 : list.findIndex((r) => r[key] === record[key]);
  if (record.id == null || record.id === '') record.id = at >= 0 ? list[at].id : String(nextId++);
  if (at >= 0) list[at] = record; else list.push(record);
  return record;
}

// [method, path pattern, handler(req, params, query, body) -> [status, json]]
const routes = [
  // QR payment links (QRCodeFragment): form fields as the app posts them.
  ['POST', /^\/online_payment_links$/, (req, p, q, body) => {
    const amount = Number(body.amount);
    if (!body.business_id || !body.secretkey || !(amount >= 0.5)) {
      return [422, { message: 'business_id, secretkey and an amount of at least 0.50 are needed' }];
    }
    const id = String(nextId++);
    const link = {
      id, business_id: body.business_id, amount: amount.toFixed(2), qr: body.qr || '0',
      link: `http://${req.headers.host}/pay/${id}`, name: body.name, description: body.description,
      descriptor: body.descriptor, created_at: today(),
    };
    store.paymentLinks.push(link);
    return [200, { ...link, payment_link: link.link }];
  }],
  ['GET', /^\/online_payment_links$/, (req, p, q) => [200, store.paymentLinks
    .filter((l) => l.business_id === q.business_id && (!q.qr || l.qr === q.qr)
      && (!q.from_date || l.created_at >= q.from_date) && (!q.to_date || l.created_at <= q.to_date))
    .reverse()]],
  ['GET', /^\/pay\/([^/]+)$/, (req, p) => {
    const link = store.paymentLinks.find((l) => l.id === p[0]);
    return link ? [200, link] : [404, { message: 'no such payment link' }];
  }],
  // EPOS orders (kitchen display): POST one order or a list, replaced by unique_id.
  ['GET', /^\/orders$/, () => [200, store.orders]],
  ['GET', /^\/orders\/([^/]+)$/, (req, p) => {
    const order = store.orders.find((o) => o.id === p[0]);
    return order ? [200, order] : [404, { message: 'no such order' }];
  }],
  ['POST', /^\/orders$/, (req, p, q, body) =>
    [200, [].concat(body).map((o) => upsert(store.orders, o, 'unique_id'))]],
  // Online orders (kitchen display's online list): POST one or a list, replaced by id.
  ['GET', /^\/online_orders$/, () => [200, {
    accepted_orders: store.onlineOrders.filter((o) => o.status === 'accepted'),
    completed_orders: store.onlineOrders.filter((o) => o.status === 'completed'),
  }]],
  // A new one is pushed to its business's tills (socket.io side, below).
  ['POST', /^\/online_orders$/, (req, p, q, body) => [200, [].concat(body).map((o) => {
    const isNew = !store.onlineOrders.some((r) => r.id === o.id);
    upsert(store.onlineOrders, o, 'id');
    if (isNew) onlineOrderPlaced(o);
    return o;
  })]],
  // The socket.io side's sync calls.
  ['GET', /^\/tables$/, () => [200, store.tables]],
  ['GET', /^\/vouchers$/, () => [200, store.vouchers]],
  ['GET', /^\/pending_count$/, (req, p, q) => [200, counts(q.business_id)]],
  // An order a till could not send over the socket: kept and relayed like createOrder.
  ['POST', /^\/upload_order$/, (req, p, q, body) => {
    const order = keepOrder({ ...serverCopy(JSON.parse(body.order)), is_schedule_order: body.is_schedule_order });
    io.to(room(body.business_id)).emit('createOrder', order);
    return [200, order];
  }],
  ['POST', /^\/online_orders\/([^/]+)\/accept$/, (req, p, q, body) => {
    const order = store.onlineOrders.find((o) => o.id === p[0]);
    if (!order) return [404, { message: 'no such online order' }];
    Object.assign(order, { status: 'accepted', preparation_time: body.preparation_time });
    io.to(room(order.business_id)).emit('pending_count', counts(order.business_id));
    return [200, order];
  }],
  // Task notifications posted for the tills, each handed out once.
  ['POST', /^\/task_notifications$/, (req, p, q, body) => [200, store.taskNotifications.push(body) && body]],
  ['GET', /^\/task_notifications$/, () => [200, store.taskNotifications.splice(0)]],
];

function parseBody(req, text) {
  if (!text) return {};
  if ((req.headers['content-type'] || '').includes('json')) return JSON.parse(text);
  return Object.fromEntries(new URLSearchParams(text));
}

const server = http.createServer((req, res) => {
  const chunks = [];
  req.on('data', (c) => chunks.push(c));
  req.on('end', () => {
    const url = new URL(req.url, 'http://stand-in');
    let status = 404;
    let answer = { message: `no route for ${req.method} ${url.pathname}` };
    try {
      for (const [method, pattern, handler] of routes) {
        const match = url.pathname.match(pattern);
        if (method === req.method && match) {
          const body = parseBody(req, Buffer.concat(chunks).toString());
          [status, answer] = handler(req, match.slice(1), Object.fromEntries(url.searchParams), body);
          break;
        }
      }
    } catch (e) {
      [status, answer] = [400, { message: String(e.message) }];
    }
    res.writeHead(status, { 'Content-Type': 'application/json' });
    res.end(JSON.stringify(answer));
  });
});

// Real-time sync (SocketIoForegroundService): socket.io on the same server. A till joins its business's
// room (query businessId); each event it sends is applied to `store` and relayed to the business's other
// tills. Orders and customer events go to all of them, the sender too: a till learns from that answer that
// the server has its order, and its Customers screen waits for it.
// JSON sent as text ("{...}") is passed on as an object; plain strings (ids) stay strings. The till's own
// row ids (keys starting with "_", as _id) are not the server's: they are dropped from what it keeps and relays.
const io = new (require('socket.io').Server)(server);
const room = (businessId) => `business:${businessId}`;
const remove = (list, key, value) => {
  const at = list.findIndex((r) => String(r[key]) === String(value));
  if (at >= 0) list.splice(at, 1);
};
const pending = (businessId, booking) => store.onlineOrders.filter((o) => (!o.status || o.status === 'pending')
  && !o.booking_create === !booking && (businessId == null || o.business_id === businessId)).length;
const counts = (businessId) => ({
  pending_orders: pending(businessId, false), pending_bookings: pending(businessId, true),
});
const serverCopy = (data) => JSON.parse(JSON.stringify(data, (key, value) => (key.startsWith('_') ? undefined : value)));
const keepOrder = (order) => upsert(store.orders, { ...order, is_uploaded_on_server: true }, 'unique_id');
const apply = {
  createOrder: keepOrder,
  updateTable: (table) => upsert(store.tables, table, 'id'),
  createVoucher: (voucher) => upsert(store.vouchers, voucher, 'id'),
  deleteVoucher: (voucher) => remove(store.vouchers, 'id', voucher.id),
  deleteOrder: (uniqueId) => remove(store.orders, 'unique_id', uniqueId),
  updateOrderStatus: (s) => Object.assign(store.orders.find((o) => o.unique_id === s.unique_id) || {}, s),
  createCustomer: (customer) => ({ ...customer, id: customer.id || String(nextId++) }), // a new one gets a server id
  delete_customer: (id) => id,
  tiffintom_order_show: (order) => order,
  tiffintom_order_change_status: (order) => order,
};
io.on('connection', (socket) => {
  const to = room(socket.handshake.query.businessId);
  socket.join(to);
  for (const [event, handle] of Object.entries(apply)) {
    socket.on(event, (data) => {
      if (typeof data === 'string' && data.startsWith('{')) data = JSON.parse(data);
      if (typeof data === 'object') data = serverCopy(data);
      const answer = handle(data) ?? data;
      (['createOrder', 'createCustomer', 'delete_customer'].includes(event) ? io : socket).to(to).emit(event, answer);
    });
  }
});
// An online order (or booking) placed over HTTP: pushed to the business's tills with the new counts.
function onlineOrderPlaced(order) {
  io.to(room(order.business_id)).emit('onlineOrderCreate', order);
  io.to(room(order.business_id)).emit('pending_count', counts(order.business_id));
}

const port = Number(process.argv[2] || 3000);
server.listen(port, '127.0.0.1', () => console.log(`listening on ${port}`));
