#!/bin/sh
# Links the app's resources with those of each AAR into target/resources.ap_ and writes the R classes.
set -e
base=$1; target=$2; framework=$3
set -- -S "$base/src/main/res"
[ -d "$base/src/main/assets" ] && set -- "$@" -A "$base/src/main/assets"
packages=""
for dir in "$target"/aars/*/; do
  [ -d "$dir/res" ] && set -- "$@" -S "$dir/res"
  if [ -f "$dir/AndroidManifest.xml" ]; then
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    [ -n "$p" ] && packages="$packages${packages:+:}$p"
  fi
done
aapt package -f -m -M "$base/src/main/AndroidManifest.xml" "$@" --auto-add-overlay \
  -I "$framework" -F "$target/resources.ap_" -J "$target/generated-sources/r" \
  --extra-packages "$packages" --no-version-vectors
