#!/usr/bin/env python3
"""Build step: Debian's aapt (v1) always gives the type id 0x7f01 to attr, even when the app has
none; the given R.java numbers types from drawable = 0x01. This drops the empty attr type from
resources.arsc inside the resource package, moves the other types down by one, and moves the
binary manifest's references to them along."""
import struct, sys, zipfile

def pool_without_first(chunk):
    typ, hsize, size, count, styles, flags, sstart, _ = struct.unpack_from('<HHIIIIII', chunk)
    offs = list(struct.unpack_from('<%dI' % count, chunk, hsize))
    data = chunk[sstart:size]
    cut = offs[1]
    offs = [o - cut for o in offs[1:]]
    body = struct.pack('<%dI' % len(offs), *offs)
    data = data[cut:]
    sstart = 28 + len(body)
    out = struct.pack('<HHIIIIII', typ, 28, sstart + len(data), count - 1, 0, flags, sstart, 0) + body + data
    out += b'\0' * (-len(out) % 4)
    return struct.pack('<HHI', typ, 28, len(out)) + out[8:]

def fix(arsc):
    hsize = struct.unpack_from('<H', arsc, 2)[0]
    gsize = struct.unpack_from('<I', arsc, hsize + 4)[0]
    head, pool, pkg = arsc[:hsize], arsc[hsize:hsize + gsize], arsc[hsize + gsize:]
    tstr, lastType, kstr = struct.unpack_from('<III', pkg, 268)
    tsize = struct.unpack_from('<I', pkg, tstr + 4)[0]
    types = pool_without_first(pkg[tstr:tstr + tsize])
    rest = b''
    pos = tstr + tsize
    while pos < len(pkg):
        ctype, chs, csize = struct.unpack_from('<HHI', pkg, pos)
        c = bytearray(pkg[pos:pos + csize])
        pos += csize
        if ctype in (0x0201, 0x0202):
            if c[8] == 1:
                continue  # the empty attr type
            c[8] -= 1
        rest += bytes(c)
    newpkg = bytearray(pkg[:tstr] + types + rest)
    # key strings follow the type strings directly
    struct.pack_into('<III', newpkg, 268, tstr, max(0, lastType - 1), tstr + len(types))
    struct.pack_into('<I', newpkg, 4, len(newpkg))
    out = bytearray(head + pool + bytes(newpkg))
    struct.pack_into('<I', out, 4, len(out))
    return bytes(out)

def fix_xml(xml):
    # typed values: size 8, res0 0, dataType 1 (reference), data 0x7fTTEEEE
    out = bytearray(xml)
    pos = out.find(b'\x08\x00\x00\x01')
    while pos >= 0:
        if pos + 8 <= len(out) and out[pos + 7] == 0x7f and out[pos + 6] > 1:
            out[pos + 6] -= 1
        pos = out.find(b'\x08\x00\x00\x01', pos + 1)
    return bytes(out)

path = sys.argv[1]
with zipfile.ZipFile(path) as z:
    items = [(i, z.read(i.filename)) for i in z.infolist()]
with zipfile.ZipFile(path, 'w') as z:
    for i, data in items:
        z.writestr(i, fix(data) if i.filename == 'resources.arsc'
                   else fix_xml(data) if i.filename == 'AndroidManifest.xml' else data)
