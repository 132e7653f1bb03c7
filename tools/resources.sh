#!/usr/bin/env bash
# Puts the AAR libraries' classes on the class path (target/classes) and builds the resource
# table and R classes with Debian's aapt 1, for the app and every library package.
set -euo pipefail
target=$1
# The sources and tests that pom.xml leaves out (they do not compile yet) are removed from the copies.
for source in ${2:-}; do rm -f "$target/src-main/$source"; done
for source in ${3:-}; do rm -f "$target/src-test/$source"; done
root=$(cd "$(dirname "$0")/.." && pwd)
mkdir -p "$target/classes" "$target/src-main"
rm -rf "$target/aar-res" "$target/aar"
mkdir -p "$target/aar"
for file in "$target"/aar-files/*.aar; do
  unzip -qo "$file" -d "$target/aar/$(basename "$file" .aar)"
done
res_args=()
packages=()
for aar in "$target"/aar/*/; do
  name=$(basename "$aar")
  for jar in "$aar"/classes.jar "$aar"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d "$target/classes"; fi
  done
  package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)
  if [ -n "$package" ]; then packages+=("$package"); fi
  if [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ]; then
    # aapt 1 knows neither <id name=".."/> tags nor the API 31 attribute android:lStar.
    mkdir -p "$target/aar-res/$name"
    cp -r "$aar/res" "$target/aar-res/$name/"
    find "$target/aar-res/$name" -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' -e '/android:lStar/d' {} +
    res_args+=(-S "$target/aar-res/$name/res")
  fi
done
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay \
  -M "$root/src/main/AndroidManifest.xml" \
  -S "$root/src/main/res" "${res_args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$target/src-main" -F "$target/resources.ap_" \
  --extra-packages "$extra"
