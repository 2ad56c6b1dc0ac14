#!/usr/bin/env python3
"""Stand-in for the web browser that hosts the plug-in: serves a page's folder over HTTP,
starts the plug-in VM with its pipes on descriptors 11, 12 and 13, opens the page's applets and
beans, answers the plug-in's requests and sends typed commands.
python3 stubs/navigator.py [--navig 3|4|5] [--prefs DIR] [--proxy ANSWER] [--trace] [--no-open] PAGE.html"""
import argparse, fcntl, functools, html.parser, http.server, json, os, re, shutil, socket, struct
import subprocess, sys, tempfile, threading, time, urllib.parse, urllib.request

CMDS = ('NEW DESTROY WINDOW SHUTDOWN DOCBASE PROXMAP_READY PROXY_MAPPING COOKIE CACHED_FILE '
        'JAVASCRIPT_REPLY JAVASCRIPT_END').split()
C = {n: 0xFA0001 + i for i, n in enumerate(CMDS)}
C.update({n: 0xFA0011 + i for i, n in enumerate(
    ('START STOP ATTACH_THREAD REQUEST_ABRUPTLY_TERMINATED GET_INSTANCE_JAVA_OBJECT PRINT '
     'HTTPS_GET_REPLY HTTPS_POST_REPLY CONSOLE_SHOW CONSOLE_HIDE CONSOLE_PRINT EXIT').split())})
NAME = {v: k for k, v in C.items()}
OK = 0xFB0001
REQ = ('SHOW_STATUS SHOW_DOCUMENT FIND_PROXY FIND_COOKIE CACHE_URL JAVASCRIPT_REQUEST GET_HTTPS '
       'POST_HTTPS SET_COOKIE TOPWINDOW').split()
AGENT = {3: 'Mozilla/3.01 (OS/2; I)', 4: 'Mozilla/4.61 [en] (OS/2; I)', 5: 'Mozilla/5.0 (OS/2; U)'}
EVENT_WINDOW = 99
JS = r"""const vm=require('vm'),[t,h]=JSON.parse(process.argv[1]);
const c=vm.createContext({document:{title:t},location:{href:h,toString(){return this.href}}});
vm.runInContext('var window=globalThis,self=globalThis',c);
require('readline').createInterface({input:process.stdin}).on('line',l=>{let r;
try{r=String(vm.runInContext(JSON.parse(l),c,{timeout:5000}))}catch(e){r=String(e)}
process.stdout.write(JSON.stringify(r)+'\n')})"""

plock, wlock = threading.Lock(), threading.Lock()
cookies = {}  # host -> {name: value}
pending = []  # (code, panel) of requests waiting for their reply on fd 11
closed = threading.Event()


def out(s):
    with plock:
        sys.stdout.write(s + '\n')
        sys.stdout.flush()


def jar(url, set_cookie=None):
    host = urllib.parse.urlsplit(url).hostname or ''
    d = cookies.setdefault(host, {})
    if set_cookie:
        n, _, v = set_cookie.split(';')[0].strip().partition('=')
        d[n] = v
    return '; '.join(k + '=' + v for k, v in d.items())


class Page(html.parser.HTMLParser):
    def __init__(self):
        super().__init__()
        self.panels, self.title, self.cur, self.intitle = [], '', None, False

    def handle_starttag(self, tag, attrs):
        a = [(k, v or '') for k, v in attrs]
        t = dict(a).get('type', '').lower()
        if tag == 'title':
            self.intitle = True
        elif tag == 'applet' or tag in ('embed', 'object') and 'bean' in t:
            self.panels.append((tag != 'applet', a))
            self.cur = None if tag == 'embed' else a
        elif tag == 'param' and self.cur is not None:
            d = dict(a)
            self.cur.append((d.get('name', ''), d.get('value', '')))

    def handle_endtag(self, tag):
        if tag in ('applet', 'object'):
            self.cur = None
        self.intitle &= tag != 'title'

    def handle_data(self, data):
        if self.intitle:
            self.title += data


class Handler(http.server.SimpleHTTPRequestHandler):
    def log_message(self, *a):
        pass

    def note(self):
        out('http %s %s cookie: %s' % (self.command, self.path, self.headers.get('Cookie', '')))

    def end_headers(self):
        p = self.translate_path(self.path)
        if self.command != 'POST' and os.path.isfile(p):
            self.send_header('Set-Cookie', 'served=' + os.path.basename(p))
        super().end_headers()

    def do_GET(self):
        self.note()
        super().do_GET()

    def do_HEAD(self):
        self.note()
        super().do_HEAD()

    def do_POST(self):
        self.note()
        body = self.rfile.read(int(self.headers.get('Content-Length') or 0))
        self.send_response(200)
        self.send_header('Content-Type', 'text/plain')
        self.send_header('Content-Length', str(len(body)))
        self.end_headers()
        self.wfile.write(body)


def fetch(url, body=None):
    """A request of the browser's own, with the cookies it holds; https is read as its http twin."""
    url = re.sub('^https:', 'http:', url)
    r = urllib.request.Request(url, body, {'Cookie': jar(url)} if jar(url) else {})
    try:
        with urllib.request.urlopen(r, timeout=30) as f:
            for c in f.headers.get_all('Set-Cookie') or []:
                jar(url, c)
            return f.read()
    except Exception as e:
        out('fetch %s failed: %s' % (url, e))
        return b''


class Browser:
    def __init__(self, o):
        self.o, self.node, self.done = o, None, False
        page = os.path.abspath(o.page)
        self.folder = os.path.dirname(page)
        self.http = http.server.ThreadingHTTPServer(
            ('127.0.0.1', 0), functools.partial(Handler, directory=self.folder))
        threading.Thread(target=self.http.serve_forever, daemon=True).start()
        self.base = 'http://127.0.0.1:%d/' % self.http.server_address[1]
        self.url = self.base + urllib.parse.quote(os.path.basename(page))
        out('page ' + self.url)
        p = Page()
        p.feed(fetch(self.url).decode('latin-1'))
        self.panels, self.title = p.panels, p.title.strip()
        self.open = set()

    # -- the VM and its pipes
    def start_vm(self):
        o, repo = self.o, os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
        pairs = [socket.socketpair() for _ in range(3)]
        self.cmd, self.work, self.prt = (p[0] for p in pairs)
        high = [fcntl.fcntl(p[1].fileno(), fcntl.F_DUPFD_CLOEXEC, 20) for p in pairs]
        env = dict(os.environ, JAVA_PLUGIN_AGENT=AGENT[o.navig],
                   HOME=os.environ.get('HOME') or os.path.expanduser('~'),
                   NETSCAPE_USER_HOME=o.prefs or tempfile.mkdtemp(prefix='navig-prefs-'))
        if 'JAVA_HOME' not in env:
            env['JAVA_HOME'] = os.path.dirname(os.path.dirname(os.path.realpath(
                shutil.which('java'))))
        argv = ['java', '--limit-modules', 'java.desktop,jdk.jsobject',
                '-Djava.library.path=' + os.path.join(repo, 'target', 'native'),
                '-cp', os.path.join(repo, 'target', 'classes'), 'sun.plugin.navig.os2.Plugin']
        argv += ['-Navig%d' % o.navig] * (o.navig > 3) + ['-Trace'] * o.trace

        def fds():
            for i, h in enumerate(high):
                os.dup2(h, 11 + i)
        self.vm = subprocess.Popen(argv, env=env, preexec_fn=fds, close_fds=False)
        for h in high:
            os.close(h)
        for p in pairs:
            p[1].close()
        self.rin, self.win = self.cmd.makefile('rb'), self.work.makefile('rb')
        threading.Thread(target=self.printer, daemon=True).start()
        if self.rin.read(1) != b'\x11':
            out('no handshake from the VM')
            return False
        self.send(None, struct.pack('>i', EVENT_WINDOW))
        if o.navig == 4:
            self.send('PROXMAP_READY')
        threading.Thread(target=self.replies, daemon=True).start()
        threading.Thread(target=self.requests, daemon=True).start()
        return True

    def send(self, name, data=b'', panel=None, reply=False):
        with wlock:
            if reply:
                pending.append((C[name], panel))
            try:
                self.cmd.sendall((struct.pack('>i', C[name]) if name else b'') + data)
            except OSError as e:
                out('send %s failed: %s' % (name, e))

    @staticmethod
    def s(t):
        b = t.encode('latin-1', 'replace')[:32767]
        return struct.pack('>h', len(b)) + b

    def printer(self):
        for line in self.prt.makefile('rb'):
            out('print: ' + line.decode('latin-1').rstrip('\r\n'))

    def replies(self):
        try:
            while True:
                code, v = struct.unpack('>ii', self.read(self.rin, 8))
                with wlock:
                    i = next((i for i, p in enumerate(pending) if p[0] == code), None)
                    n = pending.pop(i)[1] if i is not None else '?'
                if code == C['GET_INSTANCE_JAVA_OBJECT']:
                    out('object %s = %d' % (n, v))
                else:
                    out('%s %s %s' % ('ok' if v == OK else 'reply %#x' % v, NAME.get(code, hex(code)), n))
        except EOFError:
            out('eof on fd 11')
        closed.set()

    @staticmethod
    def read(f, n):
        b = f.read(n)
        if len(b) < n:
            raise EOFError
        return b

    def rint(self):
        return struct.unpack('>i', self.read(self.win, 4))[0]

    def rstr(self):
        return self.read(self.win, self.rint()).decode('latin-1')

    # -- requests of the plug-in on fd 12
    def requests(self):
        try:
            while True:
                op = self.rint()
                rid = struct.unpack('>h', self.read(self.win, 2))[0]
                k = REQ[op - 0xF60001] if 0 <= op - 0xF60001 < len(REQ) else None
                if not k:
                    out('unknown request %#x' % op)
                    break
                getattr(self, k.lower())(rid)
        except EOFError:
            out('eof on fd 12')
        closed.set()

    def show_status(self, i):
        out('status %d: %s' % (i, self.rstr()))

    def show_document(self, i):
        out('document %d: %s %s' % (i, self.rstr(), self.rstr()))

    def topwindow(self, i):
        out('topwindow %d: %d' % (i, self.rint()))

    def find_proxy(self, i):
        url, host = self.rstr(), self.rstr()
        a = self.o.proxy or 'DIRECT'
        out('proxy %s -> %s' % (url, a))
        self.send('PROXY_MAPPING', self.s(url) + self.s(a))

    def find_cookie(self, i):
        url = self.rstr()
        c = jar(url)
        out('cookie %s -> %s' % (url, c))
        self.send('COOKIE', struct.pack('>i', i) + self.s(c))

    def set_cookie(self, i):
        url, c = self.rstr(), self.rstr()
        out('set-cookie %s: %s -> %s' % (url, c, jar(url, c)))

    def cache_url(self, i):
        url = self.rstr()
        f = ''
        if url.startswith(self.base):
            p = os.path.join(self.folder, urllib.parse.unquote(
                urllib.parse.urlsplit(url).path.lstrip('/')))
            f = os.path.abspath(p) if os.path.isfile(p) else ''
        out('cache %s -> %s' % (url, f))
        self.send('CACHED_FILE', self.s(f))

    def javascript_request(self, i):
        e = self.rstr()
        try:
            if not self.node:
                self.node = subprocess.Popen(['node', '-e', JS, json.dumps([self.title, self.url])],
                                             stdin=subprocess.PIPE, stdout=subprocess.PIPE, text=True)
            self.node.stdin.write(json.dumps(e) + '\n')
            self.node.stdin.flush()
            r = json.loads(self.node.stdout.readline())
        except Exception as x:
            r = 'Error: ' + str(x)
        out('js %d: %s -> %s' % (i, e, r))
        b = r.encode('latin-1', 'replace')
        for k in range(0, max(len(b), 1), 1000):
            self.send('JAVASCRIPT_REPLY', struct.pack('>ih', i, len(b[k:k + 1000])) + b[k:k + 1000])
        self.send('JAVASCRIPT_END', struct.pack('>i', i))

    def get_https(self, i):
        url = self.rstr()
        b = fetch(url)
        out('https GET %s -> %d bytes' % (url, len(b)))
        self.send('HTTPS_GET_REPLY', struct.pack('>i', len(b)) + b)

    def post_https(self, i):
        url = self.rstr()
        body = self.read(self.win, self.rint())
        n = self.rint()
        b = fetch(url, body)
        out('https POST %s %d bytes (%d) -> %d bytes' % (url, len(body), n, len(b)))
        self.send('HTTPS_POST_REPLY', struct.pack('>i', len(b)) + b)

    # -- commands to the plug-in
    def tag(self, n):
        if not 1 <= n <= len(self.panels):
            raise ValueError('no applet or bean %d on the page' % n)
        return self.panels[n - 1]

    def new(self, n):
        bean, a = self.tag(n)
        p = b''.join(self.s(k) + self.s(v) for k, v in a)
        self.send('NEW', struct.pack('>iiii', n, bean, EVENT_WINDOW, len(a)) + p, n, True)
        self.open.add(n)

    def docbase(self, n, url=None):
        self.tag(n)
        self.send('DOCBASE', struct.pack('>i', n) + self.s(url or self.url))

    def window(self, n, win, w, h, x=0, y=0):
        self.send('WINDOW', struct.pack('>6i', n, win, w, h, x, y), n, True)

    def size(self, n, k, d):
        m = re.match(r'\d+', dict(self.tag(n)[1]).get(k, ''))
        return int(m.group()) if m else d

    def open_page(self):
        for n in range(1, len(self.panels) + 1):
            self.new(n)
            self.docbase(n)
            self.window(n, 1000 + n, self.size(n, 'width', 300), self.size(n, 'height', 200))
            self.send('START', struct.pack('>i', n))

    def command(self, line):
        w = line.split()
        if not w or self.done:
            return
        c, a = w[0], w[1:]
        ints = lambda: [int(x, 0) for x in a]
        if c == 'new':
            self.new(*ints())
        elif c == 'docbase':
            self.docbase(int(a[0]), *a[1:2])
        elif c == 'window':
            self.tag(ints()[0])
            self.window(*ints())
        elif c in ('start', 'stop'):
            self.tag(ints()[0])
            self.send(c.upper(), struct.pack('>i', ints()[0]))
        elif c == 'destroy':
            n = ints()[0]
            self.send('DESTROY', struct.pack('>i', n), n, True)
            self.open.discard(n)
        elif c == 'print':
            n, hd = (ints() + ints())[:2]
            self.send('PRINT', struct.pack('>ii', n, hd), n, True)
        elif c == 'object':
            self.send('GET_INSTANCE_JAVA_OBJECT', struct.pack('>i', ints()[0]), ints()[0], True)
        elif c == 'attach':
            self.send('ATTACH_THREAD')
        elif c == 'console' and a and a[0] in ('show', 'hide', 'print'):
            self.send('CONSOLE_' + a[0].upper())
        elif c in ('shutdown', 'exit', 'terminate'):
            self.send({'terminate': 'REQUEST_ABRUPTLY_TERMINATED'}.get(c, c.upper()))
            self.done = c != 'shutdown'
        else:
            out('? ' + line.strip())

    def finish(self):
        if not self.done:
            for n in sorted(self.open):
                self.send('STOP', struct.pack('>i', n))
                self.send('DESTROY', struct.pack('>i', n), n, True)
            self.send('EXIT')
        closed.wait(30)
        try:
            self.vm.wait(10)
        except subprocess.TimeoutExpired:
            out('killing the VM')
            self.vm.kill()
        out('vm exit %d' % self.vm.wait())
        if self.node:
            self.node.kill()
        self.http.shutdown()


def main():
    ap = argparse.ArgumentParser(description='Stand-in for the browser that hosts the plug-in.')
    ap.add_argument('--navig', type=int, choices=(3, 4, 5), default=4)
    ap.add_argument('--prefs', metavar='DIR')
    ap.add_argument('--proxy', metavar='ANSWER')
    ap.add_argument('--trace', action='store_true')
    ap.add_argument('--no-open', action='store_true')
    ap.add_argument('page')
    b = Browser(ap.parse_args())
    if not b.start_vm():
        b.done = True
        closed.set()
    elif not b.o.no_open:
        b.open_page()
    for line in sys.stdin:
        try:
            b.command(line)
        except (ValueError, IndexError, TypeError) as e:
            out('? %s (%s)' % (line.strip(), e))
    b.finish()


if __name__ == '__main__':
    main()
