#!/usr/bin/env bash
# Called by Maven (exec-maven-plugin, generate-sources) as:
#   bash build/android.sh <java.home> <project.build.directory>
# Expects the AARs copied to <build dir>/aar/*.aar by maven-dependency-plugin.
#  1. unpacks each AAR into <build dir>/aar/<name>/ (then deletes the .aar) and its classes.jar (+ libs/*.jar)
#     into <build dir>/classes, so javac and the tests see them;
#  2. runs aapt: com.obsalin.R (and every library package's R) -> generated-sources/r,
#     the app's resources + assets -> <build dir>/app.ap_ (read by Robolectric);
#  3. builds the native stand-ins in stubs/native into <build dir>/native with gcc.
set -euo pipefail
JDK=$1
OUT=$2
APP=obsalin/src/main
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}

# unzip is much faster than one JVM per `jar xf`; the JDK's jar is the fallback
unpack() { # unpack ZIP DIR
  if command -v unzip >/dev/null; then unzip -qo "$1" -d "$2"; else (cd "$2" && "$JDK/bin/jar" xf "$1"); fi
}

mkdir -p "$OUT/classes"
res_args=()
packages=()
for aar in "$OUT"/aar/*.aar; do
  dir=${aar%.aar}
  rm -rf "$dir" && mkdir -p "$dir"
  unpack "$aar" "$dir"
  rm "$aar" # copy-dependencies copies the current set again next build: no stale AAR reaches aapt
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unpack "$jar" "$OUT/classes"; fi
  done
  if [ -d "$dir/res" ]; then res_args+=(-S "$dir/res"); fi
  # a library whose R.txt is non-empty has code that reads <its package>.R
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
mkdir -p "$OUT/generated-sources/r"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
  ${extra:+--extra-packages "$extra"} \
  -M "$APP/AndroidManifest.xml" \
  -S "$APP/res" "${res_args[@]}" \
  $([ -d "$APP/assets" ] && echo -A "$APP/assets") \
  -I "$FRAMEWORK_RES" \
  -J "$OUT/generated-sources/r" \
  -F "$OUT/app.ap_"

mkdir -p "$OUT/native"
for lib in PelvadorDispatchSwitch vhffmpeg PelvadorLiveApi; do
  gcc -shared -fPIC -O2 -Wall -Werror -pthread \
    -I"$JDK/include" -I"$JDK/include/linux" \
    -o "$OUT/native/lib$lib.so" "stubs/native/$lib.c"
done
