#!/usr/bin/env bash
set -e
mkdir -p target/native
for aar in "$1"/{org/apache/cordova/framework/14.0.1,androidx/appcompat/appcompat/1.7.0,androidx/test/monitor/1.8.0}/*.aar; do
    unzip -oq -d target/aar "$aar" classes.jar && unzip -oq -d target/classes target/aar/classes.jar
done
gcc -shared -fPIC -I"$2/include" -I"$2/include/linux" -o target/native/libcvad.so stubs/vad.c
cp target/native/libcvad.so target/native/libduilite.so
aapt package -f -M src/main/AndroidManifest.xml -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk -F target/vad.apk
