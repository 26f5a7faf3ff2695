// Stand-in for the chat app's backend, which can't be had: the REST API the app calls at
// https://chat.example/, chat-api.example, server.example, app.example and images.example (login with
// a one-time code, profile and approval state, uploaded pictures) and its socket.io chat server
// (profile picture, name and about text, status stories with privacy, acks, mute, remove, status
// replies, drive backup settings, contact matching). One HTTPS server on 127.0.0.1:$PORT (default
// 443) serves all five names (stubs/hosts maps them to 127.0.0.1; cert.pem/key.pem are self-signed for
// them, truststore.p12 holds the cert for the JVM, password changeit). State is kept in memory; files
// go under uploads/. No SMS can be sent here, so /api/Login returns the code in its reply, and the
// admin's approval is the stub-only POST /admin/approve {msisdn | _id}.
// Start: cd stubs/server && npm ci && PORT=8443 node server.js
'use strict';
const https = require('https'), fs = require('fs'), path = require('path'), crypto = require('crypto');
const Busboy = require('busboy');

const UP = path.join(__dirname, 'uploads');
fs.rmSync(UP, {recursive: true, force: true});  // state is in memory, so files of an earlier run belong to no one
for (const d of ['users', 'status']) fs.mkdirSync(path.join(UP, d), {recursive: true});
const DAY = 24 * 3600 * 1000;
const PRIVACY = ['my_contacts', 'my_contacts_except', 'only_share'];
const newId = () => crypto.randomBytes(12).toString('hex');
const b64 = s => Buffer.from(String(s || ''), 'utf8').toString('base64');
const log = (...a) => console.log(new Date().toISOString(), ...a);
const rm = rel => { try { if (rel) fs.unlinkSync(path.join(__dirname, rel)); } catch (e) { /* already gone */ } };

// ---------------------------------------------------------------- state (in memory)
const users = new Map();     // _id -> user
const byMsisdn = new Map();  // msisdn -> _id
const statuses = [];         // status records, newest last
const pending = new Map();   // user id -> [[event, payload]] kept while that user is offline
const convs = new Map();     // "idA|idB" (sorted) -> conversation id

function createUser(msisdn) {
    const u = {_id: newId(), msisdn, code: null, loginCount: 0, Name: '', DOB: '', Email: '', State: '', Area: '',
        IC_image: '', Payment_Receipt: '', user_active_status: 0, about: '', avatar: '', dpUpdatedTime: '',
        privacy: 'my_contacts', statusToID: [], contacts: new Set(), muted: new Set()};
    users.set(u._id, u);
    byMsisdn.set(msisdn, u._id);
    log('new user', msisdn, u._id);
    return u;
}
const userOf = f => users.get(String(f.userId || f._id || f.from || '')) || users.get(byMsisdn.get(String(f.msisdn || '').trim()));
const avatarUrl = u => u.avatar ? `https://app.example/${u.avatar}?id=${u.dpUpdatedTime}` : '';
const profile = (u, message) => ({errNum: '0', message, _id: u._id, msisdn: u.msisdn, Name: u.Name, DOB: u.DOB,
    Email: u.Email, State: u.State, Area: u.Area, IC_image: u.IC_image, Payment_Receipt: u.Payment_Receipt,
    user_active_status: u.user_active_status});
const conv = (a, b) => {
    const k = [a, b].sort().join('|');
    if (!convs.has(k)) convs.set(k, newId());
    return convs.get(k);
};
const digits = s => String(s || '').replace(/\D/g, '');
function matchUser(number) {  // same digits, or the same last 9+ digits (country code / trunk 0 differ)
    const d = digits(number);
    if (!d) return null;
    for (const u of users.values()) {
        const ud = digits(u.msisdn), n = Math.min(ud.length, d.length);
        if (ud === d || (n >= 9 && ud.slice(-n) === d.slice(-n))) return u;
    }
    return null;
}

// ---------------------------------------------------------------- HTTP API
const api = {
    'POST /api/login'(f) {
        const msisdn = String(f.msisdn || '').trim();
        if (!/^\+?\d{6,15}$/.test(msisdn)) return {errNum: '1', message: 'Invalid mobile number'};
        const u = users.get(byMsisdn.get(msisdn)) || createUser(msisdn);
        u.code = String(crypto.randomInt(10000)).padStart(4, '0');
        return {errNum: '0', message: 'Verification code sent', code: u.code, _id: u._id, msisdn,
            Name: b64(u.Name), Status: b64(u.about), loginCount: String(u.loginCount)};
    },
    'POST /api/verifymsisdn'(f) {
        const u = users.get(byMsisdn.get(String(f.msisdn || '').trim()));
        if (!u || !u.code || String(f.code || '').trim() !== u.code) return {errNum: '1', message: 'Invalid verification code'};
        u.code = null;
        return {errNum: '0', message: 'Verified', _id: u._id, msisdn: u.msisdn, Name: b64(u.Name), Status: b64(u.about),
            loginCount: String(u.loginCount++)};
    },
    'POST /api/getuserinfo'(f) {
        const u = userOf(f);
        return u ? profile(u, 'User info') : {errNum: '1', message: 'No such user', user_active_status: 0};
    },
    'POST /api/updateuser'(f, files) {
        const u = userOf(f);
        if (!u) return [400, {status: '0', errNum: '1', message: 'No such user'}];
        for (const k of ['Name', 'DOB', 'Email', 'State', 'Area']) if (f[k] && String(f[k]).trim()) u[k] = String(f[k]).trim();
        // Image text fields carry back the stored path and are ignored; only file parts replace an image.
        for (const k of ['IC_image', 'Payment_Receipt']) {
            if (!files[k] || !files[k].data.length) continue;
            const ext = (path.extname(files[k].name || '').match(/^\.[A-Za-z0-9]{1,5}$/) || ['.jpg'])[0];
            const rel = `uploads/users/${u._id}_${k}_${Date.now()}${ext}`;
            fs.writeFileSync(path.join(__dirname, rel), files[k].data);
            rm(u[k]);
            u[k] = rel;
        }
        if (u.user_active_status === 0) u.user_active_status = 1;  // profile submitted, awaits the admin
        return profile(u, 'Profile updated');
    },
    'POST /admin/approve'(f) {
        const u = userOf(f);
        if (!u) return [404, {status: '0', errNum: '1', message: 'No such user'}];
        u.user_active_status = 2;
        return {errNum: '0', message: 'Approved', _id: u._id, msisdn: u.msisdn, user_active_status: 2};
    },
};

function parseBody(req) {
    return new Promise((resolve, reject) => {
        const type = req.headers['content-type'] || '';
        if (/multipart\/form-data/i.test(type)) {
            const f = {}, files = {}, bb = Busboy({headers: req.headers, limits: {fileSize: 64e6}});
            bb.on('field', (k, v) => { f[k] = v; });
            bb.on('file', (k, st, info) => {
                const parts = [];
                st.on('data', c => parts.push(c));
                st.on('end', () => { files[k] = {name: info.filename, data: Buffer.concat(parts)}; });
            });
            bb.on('close', () => resolve([f, files]));
            bb.on('error', reject);
            return req.pipe(bb);
        }
        const parts = [];
        req.on('data', c => parts.push(c));
        req.on('error', reject);
        req.on('end', () => {
            const s = Buffer.concat(parts).toString('utf8');
            try {
                resolve([/json/i.test(type) ? JSON.parse(s || '{}') : Object.fromEntries(new URLSearchParams(s)), {}]);
            } catch (e) { reject(e); }
        });
    });
}

const TYPES = {'.jpg': 'image/jpeg', '.jpeg': 'image/jpeg', '.png': 'image/png', '.gif': 'image/gif', '.webp': 'image/webp',
    '.mp4': 'video/mp4', '.3gp': 'video/3gpp', '.avi': 'video/x-msvideo', '.flv': 'video/x-flv'};
function serveFile(req, res, urlPath) {
    const file = path.normalize(path.join(__dirname, decodeURIComponent(urlPath)));
    if (!file.startsWith(UP + path.sep) || !fs.existsSync(file) || !fs.statSync(file).isFile()) {
        res.writeHead(404, {'Content-Type': 'text/plain'});
        return res.end('Not found');
    }
    res.writeHead(200, {'Content-Type': TYPES[path.extname(file).toLowerCase()] || 'application/octet-stream',
        'Content-Length': fs.statSync(file).size, 'Cache-Control': 'no-cache'});
    if (req.method === 'HEAD') return res.end();
    fs.createReadStream(file).pipe(res);
}

async function onRequest(req, res) {
    const urlPath = req.url.split('?')[0];
    const json = (code, obj) => { res.writeHead(code, {'Content-Type': 'application/json; charset=utf-8'}); res.end(JSON.stringify(obj)); };
    try {
        if ((req.method === 'GET' || req.method === 'HEAD') && urlPath.startsWith('/uploads/')) return serveFile(req, res, urlPath);
        const handler = api[`${req.method} ${urlPath.toLowerCase().replace(/\/+$/, '')}`];
        if (!handler) return json(404, {status: '0', errNum: '1', message: 'Not found'});
        const [fields, files] = await parseBody(req);
        let out = handler(fields, files);
        const code = Array.isArray(out) ? out[0] : 200;
        if (Array.isArray(out)) out = out[1];
        log(req.method, req.headers.host, urlPath, JSON.stringify({...fields, files: Object.keys(files)}), '->', out.errNum);
        json(code, out);
    } catch (e) {
        log('error', req.url, e.stack);
        json(500, {status: '0', errNum: '1', message: 'Server error'});
    }
}

const srv = https.createServer({key: fs.readFileSync(path.join(__dirname, 'key.pem')),
    cert: fs.readFileSync(path.join(__dirname, 'cert.pem'))}, onRequest);

// ---------------------------------------------------------------- socket.io
const io = require('socket.io')(srv, {maxHttpBufferSize: 64e6});
const online = id => !!id && (io.sockets.adapter.rooms.get(id) || {size: 0}).size > 0;
function deliver(id, ev, data) {  // to every socket of that user, or kept until it asks (sc_get_offline_status)
    if (online(id)) return io.to(id).emit(ev, data);
    if (!pending.has(id)) pending.set(id, []);
    pending.get(id).push([ev, data]);
}

function allowed(owner, viewerId) {  // the owner's status privacy; "my_contacts" = the owner's synced contacts
    if (!owner || owner._id === viewerId || !users.has(viewerId)) return false;
    if (owner.privacy === 'only_share') return owner.statusToID.includes(viewerId);
    return owner.contacts.has(viewerId) && !(owner.privacy === 'my_contacts_except' && owner.statusToID.includes(viewerId));
}
const eligible = (s, id) => !s.removed && s.timestamp > Date.now() - DAY && allowed(users.get(s.from), id);
function statusOut(s, to) {
    const u = users.get(s.from);
    s.sent.add(to);
    return {from: s.from, msgId: s.msgId, doc_id: s.doc_id, recordId: s.recordId, type: s.type, payload: s.payload,
        timestamp: s.timestamp, filesize: s.filesize, thumbnail: s.thumbnail, thumbnail_data: s.thumbnail_data,
        From_msisdn: u.msisdn, ContactMsisdn: u.msisdn, From_avatar: avatarUrl(u)};
}
function findStatus(d) {  // acks name the status by doc id ("owner-id" / "owner--id") or status id
    const keys = [d.doc_id, d.msgId].filter(k => k != null && k !== '')
        .map(k => String(k).replace('--', '-'));
    return statuses.find(s => keys.some(k => k === s.recordId || k === s.doc_id || k === s.ownerDoc
        || (k === s.msgId && (!d.to || d.to === s.from))));
}

io.on('connection', socket => {
    const on = (ev, fn) => socket.on(ev, d => {
        try {
            d = d || {};
            const me = String(d.from || d._id || socket.data.uid || '');
            log('socket', ev, me, JSON.stringify(d, function (k, v) { return k === 'buffer' || k === 'thumbnail_data' ? `<${(this[k] && this[k].length) || 0} bytes>` : v; }).slice(0, 300));
            fn(d, me, users.get(me));
        } catch (e) { log('error', ev, e.stack); }
    });

    on('create_user', (d, me) => {
        socket.data.uid = me;
        socket.join(me);
        if (!users.has(me)) log('create_user: unknown user id', me);
    });

    on('app/fileUpload', (d, me) => {  // one chunk written at bufferAt; the reply asks for the next one
        const kind = d.uploadType === 'status' ? 'status' : 'users', name = path.basename(String(d.ImageName || ''));
        const {buffer, ...rest} = d;
        if (!name || name === '.' || name === '..') return socket.emit('app/received', {...rest, err: '1', message: 'ImageName missing'});
        const buf = Buffer.isBuffer(buffer) ? buffer : Buffer.from(buffer || []);
        const at = Number(d.bufferAt) || 0, file = path.join(UP, kind, name);
        const fd = fs.openSync(file, at > 0 && fs.existsSync(file) ? 'r+' : 'w');
        fs.writeSync(fd, buf, 0, buf.length, at);
        fs.closeSync(fd);
        socket.emit('app/received', {...rest, err: '0', from: me, ImageName: name, bufferAt: at + buf.length,
            FileEnd: d.FileEnd != null ? d.FileEnd : 0, uploadType: d.uploadType || 'single', doc_id: d.doc_id || '',
            file: `uploads/${kind}/${name}`});
    });

    on('uploadImage', (d, me, u) => {  // the uploaded file becomes the profile picture, or it is removed
        const base = {from: me, type: d.type || 'single', removePhoto: d.removePhoto != null ? d.removePhoto : ''};
        const remove = String(d.removePhoto) === '1';
        const name = path.basename(String(d.ImageName || `${me}.jpg`));
        if (!u) return socket.emit('uploadImage', {...base, err: '1', message: 'No such user', file: ''});
        if (!remove && !fs.existsSync(path.join(UP, 'users', name))) return socket.emit('uploadImage', {...base, err: '1', message: 'File not uploaded', file: ''});
        if (remove) rm(u.avatar);
        u.avatar = remove ? '' : `uploads/users/${name}`;
        u.dpUpdatedTime = String(Date.now());
        socket.emit('uploadImage', {...base, err: '0', message: remove ? 'Profile photo removed' : 'Profile photo updated', file: u.avatar});
    });

    on('changeName', (d, me, u) => {
        const name = String(d.name || '').trim();
        if (u && name) u.Name = name;
        socket.emit('changeName', {err: u && name ? '0' : '1', message: u && name ? 'Name updated' : 'Invalid name', from: me, name: b64(name)});
    });

    on('changeProfileStatus', (d, me, u) => {
        const status = String(d.status || '').trim();
        if (u && status) u.about = status;
        socket.emit('changeProfileStatus', {err: u && status ? '0' : '1', message: u && status ? 'Status updated' : 'Invalid status', from: me, status: b64(status)});
    });

    on('sc_contact_sync', (d, me, u) => {  // device contacts -> the ones that are users here
        const list = d.contacts || [], found = new Map();
        for (const c of list) {
            const m = matchUser(c.msisdn);
            if (m && m._id !== me && !found.has(m._id)) found.set(m._id, {_id: m._id, msisdn: m.msisdn, name: String(c.name || ''), avatar: avatarUrl(m), dpUpdatedTime: m.dpUpdatedTime});
        }
        if (u) u.contacts = new Set(found.keys());
        socket.emit('sc_contact_sync', {from: me, contacts: [...found.values()]});
    });

    on('sc_media_status', (d, me, u) => {  // a status whose file was uploaded in chunks (uploadType "status")
        const ownerDoc = String(d.doc_id || ''), name = path.basename(String(d.ImageName || '')), file = path.join(UP, 'status', name);
        if (!u || !name || !fs.existsSync(file)) return socket.emit('sc_media_status_response', {err: '1', message: u ? 'File not uploaded' : 'No such user', from: me, doc_id: ownerDoc});
        let s = ownerDoc && statuses.find(x => x.from === me && x.ownerDoc === ownerDoc);
        if (!s) {  // the status id must be numeric: viewers use it as row id and build doc id "<owner>-<id>"
            const tail = ownerDoc.startsWith(me + '-') ? ownerDoc.slice(me.length + 1) : '';
            const msgId = [tail, d.msgId, d.id].map(String).find(v => /^\d+$/.test(v)) || String(Date.now());
            s = {recordId: newId(), from: me, ownerDoc: ownerDoc || `${me}-${msgId}`, msgId, doc_id: `${me}-${msgId}`,
                type: String(d.type || (/\.(mp4|3gp|avi|flv)$/i.test(name) ? '2' : '1')), payload: String(d.payload != null ? d.payload : d.caption || ''),
                thumbnail: `./uploads/status/${name}`, thumbnail_data: String(d.thumbnail_data || ''),
                filesize: Number(d.filesize) || fs.statSync(file).size, timestamp: Date.now(), acks: {}, sent: new Set(), removed: false};
            statuses.push(s);
        }
        socket.emit('sc_media_status_response', {err: '0', from: me, doc_id: s.ownerDoc, msgId: s.msgId,
            data: {recordId: s.recordId, doc_id: s.ownerDoc, timestamp: s.timestamp}});
        for (const id of users.keys()) if (!s.acks[id] && online(id) && eligible(s, id)) io.to(id).emit('sc_media_status', statusOut(s, id));
    });

    on('sc_get_offline_status', (d, me) => {  // statuses not yet acked as delivered, then events kept while offline
        for (const s of statuses) if (!s.acks[me] && eligible(s, me)) socket.emit('sc_get_offline_status', statusOut(s, me));
        const queue = pending.get(me) || [];
        pending.delete(me);
        for (const [ev, data] of queue) socket.emit(ev, data);
    });

    on('sc_get_media_status', (d, me) => {
        socket.emit('sc_get_media_status', {err: '0', from: me, statuses: statuses.filter(s => eligible(s, me)).map(s => statusOut(s, me))});
    });

    on('sc_media_status_ack', (d, me) => {  // "2" delivered / "3" viewed; "3" goes on to the owner
        const st = String(d.status != null ? d.status : ''), s = findStatus(d), v = users.get(me);
        if (!s) return socket.emit('sc_media_status_ack', {err: '1', message: 'No such status', from: me, doc_id: String(d.doc_id || ''), status: st});
        const first = me !== s.from && (st === '2' || st === '3') && !(s.acks[me] >= st);
        if (first) s.acks[me] = st;
        // from = the owner; doc id "<owner>--<id>" for "3" (the viewer marks it seen), "<owner>-<id>" otherwise
        socket.emit('sc_media_status_ack', {err: '0', from: s.from, to: me, doc_id: st === '3' ? `${s.from}--${s.msgId}` : s.doc_id,
            msgId: s.msgId, recordId: s.recordId, status: st,
            current_status: {convId: conv(me, s.from), muted: v && v.muted.has(s.from) ? 1 : 0, removed: s.removed ? '1' : '0'}});
        if (first && st === '3') deliver(s.from, 'sc_media_message_status_update', {from: me, to: s.from, doc_id: s.ownerDoc,
            msgId: s.msgId, recordId: s.recordId, status: '3', currenttime: String(Date.now())});
    });

    on('sc_mute_status', (d, me, u) => {
        const to = String(d.to || ''), status = String(d.status != null ? d.status : '0');
        if (u && to) status === '1' ? u.muted.add(to) : u.muted.delete(to);
        socket.emit('sc_mute_status', {err: u && to ? '0' : '1', from: me, to, status, convId: to ? conv(me, to) : ''});
    });

    on('sc_remove_media_status', (d, me) => {
        const s = statuses.find(x => x.recordId === String(d.recordId || '') && x.from === me && !x.removed);
        if (!s) return socket.emit('sc_remove_media_status', {err: '1', message: 'No such status', from: me, recordId: String(d.recordId || ''), doc_id: ''});
        s.removed = true;
        rm(s.thumbnail.slice(2));
        socket.emit('sc_remove_media_status', {err: '0', from: me, doc_id: s.ownerDoc, recordId: s.recordId});
        for (const id of new Set([...s.sent, ...Object.keys(s.acks)])) deliver(id, 'sc_remove_media_status', {from: me, doc_id: s.doc_id, recordId: s.recordId});
    });

    on('sc_media_status_privacy', (d, me, u) => {
        const ids = d.statusToID || [];
        const ok = !!u && PRIVACY.includes(d.privacy);
        if (ok) { u.privacy = d.privacy; u.statusToID = ids.map(String); }
        socket.emit('sc_media_status_privacy', {err: ok ? '0' : '1', from: me, privacy: u ? u.privacy : '', statusToID: u ? u.statusToID : []});
    });

    on('ReplyMessage', (d, me, u) => {  // a message to "to" (a status reply, or shared media)
        const to = String(d.to || ''), msgId = String(d.msgId || d.id || `${me}-${to}-${Date.now()}`);
        if (!u || !users.has(to)) return;
        const m = {...d, from: me, to, msgId, timestamp: String(d.timestamp || Date.now()), From_msisdn: u.msisdn, recordId: String(d.recordId || '')};
        deliver(to, 'ReplyMessage', m);
    });

    on('sc_drive_settings', (d, me, u) => {  // the chat backup's Drive details
        socket.emit('sc_drive_settings', {...d, err: u ? '0' : '1', from: me});
    });

    socket.on('disconnect', reason => log('socket disconnect', socket.data.uid || socket.id, reason));
});

const PORT = Number(process.env.PORT || 443);
srv.listen(PORT, '127.0.0.1', () => log(`chat stub server on https://127.0.0.1:${PORT}`));
