#!/usr/bin/env python3
"""Writes RES/values/public.xml so that aapt gives each resource defined under RES the id R.java gives it.

Usage: public_xml.py R.java RES
"""
import os
import re
import sys

r_java, res = sys.argv[1], sys.argv[2]

numbers = {}
kind = None
for line in open(r_java, encoding="utf-8"):
    m = re.search(r"class (\w+) \{", line)
    if m:
        kind = m.group(1)
    m = re.search(r"int (\w+) = (0x[0-9a-fA-F]+);", line)
    if m:
        numbers[(kind, m.group(1))] = m.group(2)

defined = set()
for folder in sorted(os.listdir(res)):
    folder_kind = folder.split("-")[0]
    for name in sorted(os.listdir(os.path.join(res, folder))):
        text = open(os.path.join(res, folder, name), encoding="utf-8").read()
        if folder_kind == "values":
            defined.update(re.findall(r'<(string|color) name="(\w+)"', text))
        else:
            defined.add((folder_kind, name.split(".")[0]))
        defined.update(("id", n) for n in re.findall(r"@\+id/(\w+)", text))

pinned = sorted(k for k in defined if k in numbers)
lines = ['<?xml version="1.0" encoding="utf-8"?>', "<resources>"]
lines += ['    <item type="id" name="%s"/>' % n for t, n in pinned if t == "id"]
lines += ['    <public type="%s" name="%s" id="%s"/>' % (t, n, numbers[(t, n)]) for t, n in pinned]
lines.append("</resources>")
os.makedirs(os.path.join(res, "values"), exist_ok=True)
with open(os.path.join(res, "values", "public.xml"), "w", encoding="utf-8") as out:
    out.write("\n".join(lines) + "\n")
