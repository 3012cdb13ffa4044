#!/usr/bin/env python3
"""Stand-in for the resolver server behind https://codes.example (not to be had here).

Serves HTTPS with a certificate for codes.example that it makes when it starts (openssl), into
the --state folder (cert.pem; a file named ready once it listens).
  GET /apps/<uuid>/codes/<url-encoded Base64 of the code>?code_type=..&input=..
      401 with a Basic challenge unless the request carries --login and --password; then the code
      is looked up in the --registry file: found -> 302 to its page, not found -> 404.
  GET /pages/<file>  the pages that the registry points to, from the --pages folder.
Registry format: one code a line, then whitespace and the page's URL; # starts a comment.
"""
import argparse, base64, http.server, os, ssl, subprocess, urllib.parse

ap = argparse.ArgumentParser()
ap.add_argument('--host', default='127.0.0.1')
ap.add_argument('--port', type=int, default=443)
ap.add_argument('--login', required=True)
ap.add_argument('--password', required=True)
here = os.path.dirname(os.path.abspath(__file__))
ap.add_argument('--registry', default=os.path.join(here, 'registry.txt'))
ap.add_argument('--pages', default=os.path.join(here, 'pages'))
ap.add_argument('--state', required=True)
args = ap.parse_args()

AUTH = 'Basic ' + base64.b64encode(f'{args.login}:{args.password}'.encode()).decode()


def lookup(code):
    with open(args.registry, encoding='utf-8') as f:
        for line in f:
            parts = line.strip().rsplit(None, 1)
            if len(parts) == 2 and not line.startswith('#') and parts[0] == code:
                return parts[1]
    return None


class Handler(http.server.BaseHTTPRequestHandler):
    def answer(self, status, headers=(), body=b''):
        self.send_response(status)
        for name, value in headers:
            self.send_header(name, value)
        self.send_header('Content-Length', str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_GET(self):
        path = urllib.parse.urlsplit(self.path).path
        parts = path.split('/')
        if len(parts) == 5 and parts[1] == 'apps' and parts[3] == 'codes':
            if self.headers.get('Authorization') != AUTH:
                return self.answer(401, [('WWW-Authenticate', 'Basic realm="codes"')])
            try:
                code = base64.b64decode(urllib.parse.unquote(parts[4]), validate=True).decode('utf-8')
            except ValueError:
                return self.answer(400)
            page = lookup(code)
            return self.answer(302, [('Location', page)]) if page else self.answer(404)
        if len(parts) == 3 and parts[1] == 'pages':
            file = os.path.join(args.pages, parts[2])
            if parts[2] and os.path.isfile(file):
                with open(file, 'rb') as f:
                    return self.answer(200, [('Content-Type', 'text/html; charset=utf-8')], f.read())
        self.answer(404)


cert, key = os.path.join(args.state, 'cert.pem'), os.path.join(args.state, 'key.pem')
subprocess.run(['openssl', 'req', '-x509', '-newkey', 'rsa:2048', '-nodes', '-days', '2', '-subj', '/CN=codes.example',
                '-addext', 'subjectAltName=DNS:codes.example', '-keyout', key, '-out', cert],
               check=True, stdout=subprocess.DEVNULL, stderr=subprocess.DEVNULL)
server = http.server.ThreadingHTTPServer((args.host, args.port), Handler)
context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
context.load_cert_chain(cert, key)
server.socket = context.wrap_socket(server.socket, server_side=True)
open(os.path.join(args.state, 'ready'), 'w').close()
server.serve_forever()
