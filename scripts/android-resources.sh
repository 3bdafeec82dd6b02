#!/usr/bin/env bash
# Run by the Maven build (generate-sources): unpacks the support library AARs that
# maven-dependency-plugin copied, puts their classes on the class paths, and has Debian's aapt
# make R and the binary resource table (resources.ap_) that Robolectric reads.
# Arguments: the project's base directory and its build directory.
set -euo pipefail
base=$1
target=$2
cd "$target"
for kind in aar aar-test; do
  rm -rf "$kind-x"
  for f in "$kind"/*.aar; do
    [ -e "$f" ] || continue
    dir="$kind-x/$(basename "$f" .aar)"
    mkdir -p "$dir"
    unzip -qo "$f" -d "$dir"
  done
done
# A classes.jar has no R of its library: aapt writes those below from each AAR's res.
mkdir -p classes test-classes
for jar in aar-x/*/classes.jar aar-x/*/libs/*.jar; do
  [ -e "$jar" ] && unzip -qo "$jar" -x 'META-INF/*' -d classes
done
for jar in aar-test-x/*/classes.jar aar-test-x/*/libs/*.jar; do
  [ -e "$jar" ] && unzip -qo "$jar" -x 'META-INF/*' -d test-classes
done
resources=()
packages=()
for dir in aar-x/*; do
  [ -d "$dir/res" ] && resources+=(-S "$dir/res")
  package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  [ -n "$package" ] && packages+=("$package")
done
assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
mkdir -p generated-sources/r
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" \
  "${resources[@]}" "${assets[@]}" -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -J generated-sources/r -F resources.ap_
