#!/bin/sh
# Stand-in for the multi-call LLVM tool that the app ships as libllvm.so: the first argument picks
# the tool (clang or ld.lld), the rest goes to this machine's clang or ld.lld, less the device's
# /system/lib64/libc.so, which this machine lacks.
tool=$1
shift
for arg do
    shift
    [ "$arg" = /system/lib64/libc.so ] || set -- "$@" "$arg"
done
exec "$tool" "$@"
