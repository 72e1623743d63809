#!/usr/bin/env bash
# Android part of the Maven build: unpacks the AARs that maven-dependency-plugin copied, puts their
# classes on the class paths, and runs Debian's aapt to make R and the resource package that
# Robolectric loads. Arguments: the build directory and framework-res.apk.
set -euo pipefail
out=$1
framework=$2
top=$(pwd)
unpacked=$out/aars/unpacked
mkdir -p "$unpacked" "$out/classes" "$out/test-aar-classes/com/android/tools" "$out/generated-sources/r"

unpack() { # aar, folder for its classes
  local aar=$1 dest=$2 name
  name=$(basename "$aar" .aar)
  if [ ! -f "$unpacked/$name/.done" ]; then
    rm -rf "$unpacked/$name"
    mkdir -p "$unpacked/$name"
    unzip -qo "$aar" -d "$unpacked/$name"
    touch "$unpacked/$name/.done"
  fi
  for jar in "$unpacked/$name/classes.jar" "$unpacked/$name"/libs/*.jar; do
    # exit code 11: the jar holds nothing but META-INF
    [ -f "$jar" ] && { unzip -qo "$jar" -x 'META-INF/*' -d "$dest" || [ $? = 11 ]; }
  done
  return 0
}

resdirs=()
packages=()
for aar in "$out"/aars/main/*.aar; do
  unpack "$aar" "$out/classes"
  dir=$unpacked/$(basename "$aar" .aar)
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    resdirs+=(-S "$dir/res")
  fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && packages+=("$pkg")
done
for aar in "$out"/aars/test/*.aar; do
  [ -f "$out/aars/main/$(basename "$aar")" ] && continue
  unpack "$aar" "$out/test-aar-classes"
done

extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$top/src/main/AndroidManifest.xml" -S "$top/src/main/res" "${resdirs[@]}" \
  -I "$framework" -J "$out/generated-sources/r" -F "$out/resources.ap_" \
  --extra-packages "$extra" >/dev/null

cat > "$out/test-aar-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$out/resources.ap_
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_custom_package=mobilevalley.mp3player.mp3cutter.ringtonemaker
EOF
