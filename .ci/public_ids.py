#!/usr/bin/env python3
"""Writes values/public.xml and values/ids.xml for aapt under OUT, so that every resource in
src/main/res gets the id that the given src/main/java/com/talvedex/R.java holds for it."""
import os
import re
import sys

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
RES = os.path.join(ROOT, 'src/main/res')
OUT = sys.argv[1]

r_ids = {}
kind = None
for line in open(os.path.join(ROOT, 'src/main/java/com/talvedex/R.java'), encoding='utf-8'):
    m = re.search(r'static final class (\w+)', line)
    if m:
        kind = m.group(1)
    m = re.search(r'static final int (\w+) = (\d+);', line)
    if m and kind != 'styleable':
        r_ids[(kind, m.group(1))] = int(m.group(2))

found = set()
ids = set()
for folder in sorted(os.listdir(RES)):
    kind = folder.split('-')[0]
    for name in sorted(os.listdir(os.path.join(RES, folder))):
        if kind != 'values':
            found.add((kind, name.split('.')[0]))
        if not name.endswith('.xml'):
            continue
        text = open(os.path.join(RES, folder, name), encoding='utf-8').read()
        ids.update(re.findall(r'@\+id/(\w+)', text))
        if kind != 'values':
            continue
        for tag, attrs in re.findall(r'<(\w+(?:-\w+)?)\s([^>]*)>', text):
            m = re.search(r'name="([\w.]+)"', attrs)
            if not m:
                continue
            t = re.search(r'type="(\w+)"', attrs)
            res_kind = {'string-array': 'array', 'integer-array': 'array', 'declare-styleable': None,
                        'item': t.group(1) if t else None}.get(tag, tag)
            if res_kind:
                found.add((res_kind, m.group(1)))
ids -= {n for k, n in found if k == 'id'}
found |= {('id', n) for n in ids}

os.makedirs(os.path.join(OUT, 'values'), exist_ok=True)
with open(os.path.join(OUT, 'values/ids.xml'), 'w', encoding='utf-8') as f:
    f.write('<resources>\n')
    for n in sorted(ids):
        f.write(f'    <item type="id" name="{n}"/>\n')
    f.write('</resources>\n')
with open(os.path.join(OUT, 'values/public.xml'), 'w', encoding='utf-8') as f:
    f.write('<resources>\n')
    for k, n in sorted(found):
        key = (k, n.replace('.', '_'))
        if key in r_ids:
            f.write(f'    <public type="{k}" name="{n}" id="0x{r_ids[key]:08x}"/>\n')
    f.write('</resources>\n')
