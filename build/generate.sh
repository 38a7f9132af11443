#!/usr/bin/env bash
# Generates sources before compiling: every R (one aapt run, so all R classes share ids)
# and the AIDL interfaces (Debian's aidl). Run by Maven from the project's root.
set -euo pipefail
gen=target/generated-sources
lib=target/lib
rm -rf "$gen/r" "$gen/aidl"
mkdir -p "$gen/r" "$gen/aidl"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -S src/main/res -S "$lib/pulltorefresh/res" -S "$lib/stickylistheaders/res" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$gen/r" -F target/resources.ap_ \
  --extra-packages com.ericssonlabs:com.handmark.pulltorefresh.library:se.emilsjolander.stickylistheaders
# the first commit keeps its own Manifest.java
find "$gen/r" -name Manifest.java -delete
if [ -d src/main/aidl ]; then
  find src/main/aidl -name '*.aidl' | while read -r f; do
    aidl -Isrc/main/aidl -o"$gen/aidl" "$f"
  done
fi
# the libkmsg stand-in (stubs/native), loaded through -Djava.library.path=target/native
java_home=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
mkdir -p target/native
gcc -shared -fPIC -O2 -Wall -I"$java_home/include" -I"$java_home/include/linux" \
  -o target/native/libkmsg.so stubs/native/libkmsg.c -lpthread
