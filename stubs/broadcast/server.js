// Stand-in for the broadcast server that PositionBroadcast talks to (socket.io; client
// com.github.nkzawa:socket.io-client:0.6.0, served here by npm socket.io 2.5.1 / engine.io 3).
// Protocol: `record`(urlId, deviceName) -> emits `rid`(id) with a new numeric id;
// `data`(positionJson, id) keeps the latest position of that id; `stop` ends the socket's id.
// Events are read in socket.use middleware: plain socket.on handlers lose what arrives together
// with the client's disconnect (such as `stop`).
// Start: node stubs/broadcast/server.js <port>  (127.0.0.1 only; port 0 picks a free one, printed).
// GET /positions answers the kept state as JSON: { "<id>": {urlId, deviceName, data, count, stopped} }.
'use strict';
const http = require('http');

const port = Number(process.argv[2] || 8081);
const records = new Map(); // id -> { urlId, deviceName, data, count, stopped }
let lastId = 0;
const log = (...a) => console.log(new Date().toISOString(), ...a);

const server = http.createServer((req, res) => {
  if (req.method === 'GET' && req.url === '/positions') {
    res.writeHead(200, { 'Content-Type': 'application/json' });
    return res.end(JSON.stringify(Object.fromEntries(records)));
  }
  res.writeHead(404);
  res.end();
});
const io = require('socket.io')(server);

io.on('connection', (socket) => {
  log(`connect ${socket.id} (${socket.conn.transport.name})`);
  let current = null; // id recorded on this socket
  socket.use((packet, next) => {
    const [event, ...args] = packet;
    if (event === 'record') {
      current = ++lastId;
      records.set(current, { urlId: args[0], deviceName: args[1], data: null, count: 0, stopped: false });
      log(`record ${socket.id} urlId=${JSON.stringify(args[0])} device=${JSON.stringify(args[1])} -> rid ${current}`);
      socket.emit('rid', current);
    } else if (event === 'data') {
      const [data, id] = args, r = records.get(id);
      if (r && !r.stopped) {
        r.data = data;
        r.count++;
        log(`data id=${id} #${r.count} ${JSON.stringify(data)}`);
      } else {
        log(`data for unknown or stopped id ${JSON.stringify(id)} ignored`);
      }
    } else if (event === 'stop') {
      const r = records.get(current);
      if (r && !r.stopped) {
        r.stopped = true;
        log(`stop id=${current} after ${r.count} positions, last ${JSON.stringify(r.data)}`);
      } else {
        log(`stop ${socket.id} without a recorded id`);
      }
      current = null;
    } else {
      log(`unknown event ${JSON.stringify(event)} ignored`);
    }
    next();
  });
  socket.on('disconnect', (reason) => log(`disconnect ${socket.id} (${reason})`));
});

server.listen(port, '127.0.0.1', () => log(`broadcast stand-in listening on 127.0.0.1:${server.address().port}`));
