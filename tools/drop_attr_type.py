#!/usr/bin/env python3
"""Drops the empty attr type that Debian's aapt always puts first in the app's package.

aapt refuses any type but attr at 0x7f01, while the hand-kept R.java starts with array there and
the app has no attributes. res/values/public.xml therefore places every type one above its R.java
id; this rewrites the resource package in place so that each type moves one down: the attr chunks
and type name go, and every reference into the package (in resources.arsc and in the compiled XML
files) is renumbered. Usage: drop_attr_type.py resources.apk
"""
import struct
import sys
import zipfile

PKG = 0x7f
REF_TYPES = (0x01, 0x02, 0x07, 0x08)  # reference, attribute and their dynamic forms


def shift(ident):
    if ident >> 24 == PKG and (ident >> 16) & 0xff >= 2:
        return ident - 0x10000
    return ident


def fix_value(buf, at):
    """Renumbers the Res_value at `at` when it refers into the package."""
    if buf[at + 3] in REF_TYPES:
        struct.pack_into('<I', buf, at + 4, shift(struct.unpack_from('<I', buf, at + 4)[0]))


def chunks(data, start, end):
    while start < end:
        ctype, hsize, size = struct.unpack_from('<HHI', data, start)
        yield start, ctype, hsize, size
        start += size


def pool_without_first(data, at):
    """Rebuilds a string pool chunk without its first string."""
    _, hsize, size, count, styles, flags, sstart, _ = struct.unpack_from('<HHIIIIII', data, at)
    offsets = struct.unpack_from('<%dI' % count, data, at + hsize)
    base = at + sstart
    utf8 = flags & 0x100
    strings = []
    for off in offsets[1:]:
        p = base + off
        if utf8:
            p += 2 if data[p] & 0x80 else 1
            n = data[p] & 0x7f
            p += 1
            strings.append(bytes([n, n]) + data[p:p + n] + b'\0')
        else:
            n = struct.unpack_from('<H', data, p)[0]
            strings.append(data[p:p + 2 + 2 * n] + b'\0\0')
    body, offs = b'', []
    for s in strings:
        offs.append(len(body))
        body += s
    body += b'\0' * (-len(body) % 4)
    header = 28 + 4 * len(offs)
    out = struct.pack('<HHIIIIII', 1, 28, header + len(body), len(offs), 0, flags & ~1, header, 0)
    return out + struct.pack('<%dI' % len(offs), *offs) + body


def fix_package(data, at, size):
    hsize = struct.unpack_from('<H', data, at + 2)[0]
    type_strings, last_type, key_strings = struct.unpack_from('<III', data, at + 268)
    types = pool_without_first(data, at + type_strings)
    keys_size = struct.unpack_from('<I', data, at + key_strings + 4)[0]
    keys = data[at + key_strings:at + key_strings + keys_size]
    rest = bytearray()
    for c, ctype, chsize, csize in chunks(data, at + hsize, at + size):
        if ctype == 0x0001:
            continue
        chunk = bytearray(data[c:c + csize])
        if chunk[8] == 1:  # the attr type itself: dropped
            continue
        chunk[8] -= 1
        if ctype == 0x0201:
            count, entries = struct.unpack_from('<II', chunk, 12)
            for i in range(count):
                off = struct.unpack_from('<I', chunk, chsize + 4 * i)[0]
                if off == 0xffffffff:
                    continue
                e = entries + off
                esize, eflags = struct.unpack_from('<HH', chunk, e)
                if eflags & 1:  # a bag: parent, then name/value pairs
                    parent, n = struct.unpack_from('<II', chunk, e + 8)
                    struct.pack_into('<I', chunk, e + 8, shift(parent))
                    for j in range(n):
                        m = e + esize + 12 * j
                        struct.pack_into('<I', chunk, m, shift(struct.unpack_from('<I', chunk, m)[0]))
                        fix_value(chunk, m + 4)
                else:
                    fix_value(chunk, e + esize)
        rest += chunk
    header = bytearray(data[at:at + hsize])
    struct.pack_into('<I', header, 268, hsize)
    struct.pack_into('<I', header, 272, max(0, last_type - 1))
    struct.pack_into('<I', header, 276, hsize + len(types))
    out = header + types + keys + rest
    struct.pack_into('<I', out, 4, len(out))
    return bytes(out)


def fix_table(data):
    _, hsize, _, npkg = struct.unpack_from('<HHII', data, 0)
    out = bytearray(data[:hsize])
    for c, ctype, _, csize in chunks(data, hsize, len(data)):
        out += fix_package(data, c, csize) if ctype == 0x0200 else data[c:c + csize]
    struct.pack_into('<I', out, 4, len(out))
    return bytes(out)


def fix_xml(data):
    buf = bytearray(data)
    for c, ctype, hsize, _ in chunks(buf, 8, len(buf)):
        if ctype == 0x0102:  # start element: each attribute's typed value
            start, asize, count = struct.unpack_from('<HHH', buf, c + hsize + 8)
            for i in range(count):
                fix_value(buf, c + hsize + start + asize * i + 12)
    return bytes(buf)


def main(apk):
    with zipfile.ZipFile(apk) as z:
        items = [(i, z.read(i)) for i in z.infolist()]
    with zipfile.ZipFile(apk, 'w') as z:
        for info, data in items:
            if info.filename == 'resources.arsc':
                data = fix_table(data)
            elif info.filename.endswith('.xml'):
                data = fix_xml(data)
            z.writestr(info, data)


if __name__ == '__main__':
    main(sys.argv[1])
