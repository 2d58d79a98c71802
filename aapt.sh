#!/bin/bash
# Build step (run by Maven in generate-sources): unpacks the AARs, puts their classes on the class paths and makes R with aapt.
set -e
shopt -s nullglob
cd target/aar
for aar in */*.aar; do
    unzip -qo "$aar" -d "$(dirname "$aar")/$(basename "$aar" .aar)"
done
for jar in compile/*/classes.jar compile/*/libs/*.jar; do unzip -qo "$jar" -x 'META-INF/*' -d ../classes; done
for jar in test/*/classes.jar; do unzip -qo "$jar" -x 'META-INF/*' -d ../test-classes; done
cd ../..
mkdir -p target/generated-sources/r
aapt package -f -m --auto-add-overlay \
    --extra-packages android.support.v7.appcompat:android.support.compat:android.support.coordinatorlayout \
    -M src/main/AndroidManifest.xml -S src/main/res \
    -S target/aar/compile/com.android.support.appcompat-v7/res \
    -S target/aar/compile/com.android.support.support-compat/res \
    -S target/aar/compile/com.android.support.coordinatorlayout/res \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J target/generated-sources/r -F target/resources.ap_
