#!/usr/bin/env python3
"""Stand-in for the shop's website, which can't be reached here: python3 stubs/shop.py PORT DATA.json
serves on 127.0.0.1 the pages the program reads, drawn from DATA.json (see shop.json):
{"pageSize": cards a listing page, "swatches": [modifications drawn with blank link text],
 "categories": {path: {"sub": [sub-category paths]} or {"products": [listed paths]}},
 "products": {path: {"sku", "group" (the sku), "name", "name_ru" (name), "description" (""), "description_ru",
   "price", "old_price" (none), "available" (true), "crumbs": [], "images": [], "features": {}, "mods": {}}}}"""
import json, re, sys
from html import escape as e
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs

data = json.load(open(sys.argv[2], encoding="utf-8"))
products = data["products"]


def group(p):
    return [q for q in products.values() if q.get("group", q["sku"]) == p.get("group", p["sku"])]


def listing(path, page):
    cat, size = data["categories"].get(path), data["pageSize"]
    if cat and "sub" in cat:
        return "".join(f'<a class="catalogCard-a" href="{e(s)}">{e(s)}</a>' for s in cat["sub"])
    cards = cat and cat["products"][(page - 1) * size:page * size]
    if cat and (cards or page == 1):
        return "".join(f'<a class="catalogCard-image" href="{e(c)}"></a>'
                       f'<div class="catalogCard-title"><a href="{e(c)}">{e(c)}</a></div>' for c in cards)


def product(p, ru):
    name = p.get("name_ru", p["name"]) if ru else p["name"]
    description = p.get("description", "")
    description = p.get("description_ru", description) if ru else description
    old = p.get("old_price")
    crumbs = "".join(f'<div class="breadcrumbs-i"><a itemprop="item">{e(c)}</a></div>' for c in p["crumbs"] + [name])
    images = "".join(f'<a class="gallery__thumb-link" data-href="{e(i)}"></a><ul><li class="gallery__item">'
                     f'<a href="{e(i)}"></a></li></ul><span class="gallery__link" data-href="{e(i)}"></span>'
                     for i in p.get("images", []))
    features = "".join(f'<tr class="product-features__row"><th>{e(k)}</th><td>{e(v)}</td></tr>'
                       for k, v in p.get("features", {}).items())
    mods, current = "", ' onclick="return false;"'
    for n, (k, v) in enumerate(p.get("mods", {}).items()):
        values = dict.fromkeys(q["mods"][k] for q in group(p) if k in q.get("mods", {}))
        links = "".join(f'<a data-value="{e(x)}" title="{e(x)}"{current if x == v else ""}>'
                        f'{"" if k in data["swatches"] else e(x)}</a>' for x in values)
        mods += (f'<div class="modification"><div class="modification__title">{e(k)}</div>'
                 f'<input name="modification[{n}]" data-prop="{n}" value="{e(v)}">{links}</div>')
    return (f'<meta itemprop="sku" content="{e(p["sku"])}"><meta itemprop="price" content="{e(p["price"])}">'
            + (f'<meta property="product:original_price:amount" content="{e(old)}">' if old else "")
            + f'<div>{crumbs}</div><h1 class="product-title">{e(name)}</h1>'
            + ("" if p.get("available", True) else '<div class="product-header__availability--out-of-stock"></div>')
            + f'{images}<form data-action="/catalog/load-modification/{e(p["sku"])}/">{mods}</form>'
            f'<div class="product-description">{description}</div><table>{features}</table>')


class Shop(BaseHTTPRequestHandler):
    def send(self, body, kind="text/html"):
        self.send_response(200 if body is not None else 404)
        body = (body if body is not None else "404").encode()
        self.send_header("Content-Type", kind + "; charset=utf-8")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_GET(self):
        path = self.path.split("?")[0]
        page = re.fullmatch(r"(.*/)filter/page=(\d+)/|(.*);page=(\d+)/", path)
        if page:
            return self.send(listing(page[1] or page[3] + "/", int(page[2] or page[4])))
        p = products.get(path[3:] if path.startswith("/ru/") else path)
        self.send(listing(path, 1) if path in data["categories"] else p and product(p, path.startswith("/ru/")))

    # The changed modification comes under its input's name, every other one under its data-prop.
    def do_POST(self):
        m = re.fullmatch(r"/catalog/load-modification/([^/]+)/(\d+)/", self.path)
        p = m and next((q for q in products.values() if q["sku"] == m[1]), None)
        if not p:
            return self.send(None)
        form = parse_qs(self.rfile.read(int(self.headers["Content-Length"])).decode())
        wanted = {k: form.get(f"modification[{n}]" if str(n) == m[2] else str(n), [None])[0]
                  for n, k in enumerate(p.get("mods", {}))}
        link = next((path for path, q in products.items() if q.get("mods", {}) == wanted and q in group(p)), None)
        self.send(json.dumps({"response": {"link": link} if link else {}}), "application/json")

    def log_message(self, *args):
        pass


ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), Shop).serve_forever()
