#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the support-library AARs' classes into the
# class folders, the way an APK carries them, and makes R and target/resources.ap_ with aapt.
# Usage: aar-and-r.sh <target dir> <classes dir> <test classes dir> <framework-res.apk>
set -eu
target=$1 classes=$2 testclasses=$3 framework=$4

unpack() { # $1 = folder of .aar files, $2 = class folder
  [ -d "$1" ] || return 0
  (cd "$1"
   for a in *.aar; do
     [ -e "$a" ] || continue
     d=${a%.aar}; rm -rf "$d"; mkdir "$d"; (cd "$d" && jar xf "../$a")
   done)
  mkdir -p "$2"
  for j in "$1"/*/classes.jar "$1"/*/libs/*.jar; do
    [ -e "$j" ] || continue
    (cd "$2" && jar xf "$j")
  done
  rm -rf "$2/META-INF"
}
unpack "$target/aar" "$classes"
unpack "$target/aar-test" "$testclasses"

aar=$target/aar
mkdir -p "$target/generated-sources/r" src/main/assets
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res \
  -S "$aar/com.android.support.appcompat-v7/res" -S "$aar/com.android.support.recyclerview-v7/res" \
  -S "$aar/com.android.support.support-compat/res" -S "$aar/com.android.support.coordinatorlayout/res" \
  --extra-packages android.support.v7.appcompat:android.support.v7.recyclerview:android.support.compat:android.support.coordinatorlayout \
  -A src/main/assets -I "$framework" \
  -J "$target/generated-sources/r" -F "$target/resources.ap_"
