#!/usr/bin/env bash
# Build step run by Maven at generate-sources (see pom.xml): unpacks the AARs that Maven copied
# (Maven puts no AAR on a class path), puts their classes into target/classes (test-only ones
# into target/test-classes), and links the app's and the libraries' resources with Debian's aapt
# into the R sources and the resource APK that Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FW=/usr/share/android-framework-res/framework-res.apk
[ -f "$FW" ] || { echo "resources.sh: $FW missing (apt-get install aapt android-framework-res)" >&2; exit 1; }

rm -rf "$T/aar" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/classes" "$T/test-classes" "$T/generated-sources/r"
res=() packages=()
for aar in "$T"/aars-all/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$T/aar/$name"
  unzip -qo "$aar" -d "$dir"
  out="$T/classes"
  [ -f "$T/aars/$name.aar" ] || out="$T/test-classes"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d "$out"; fi
  done
  rm -rf "$out/META-INF"
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  # The first commit holds the R classes of these two libraries.
  case "$pkg" in androidx.recyclerview|androidx.swiperefreshlayout|'') ;; *) packages+=("$pkg") ;; esac
  if [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then
    # aapt 10 does not know three newer spellings of the libraries' resources.
    find "$dir/res" -path '*/values*/*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' {} +
    find "$dir/res" -path '*/layout*/*.xml' -exec sed -i -e 's#"@id/#"@+id/#g' {} +
    res+=(-S "$dir/res")
  fi
done

# androidx.core uses android:lStar (API 31), which the API-29 framework-res lacks: a tiny
# include that declares it under its real id.
L="$T/lstar"
mkdir -p "$L/res/values"
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > "$L/AndroidManifest.xml"
echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>' > "$L/res/values/lstar.xml"
aapt package -f -x -M "$L/AndroidManifest.xml" -S "$L/res" -I "$FW" -F "$L/lstar.apk" 2> "$L/aapt.log" \
  || { cat "$L/aapt.log" >&2; exit 1; }

extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
# Warnings about lStar lying past the framework's attributes are left out of what it prints.
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I "$FW" -I "$L/lstar.apk" --extra-packages "$extra" -J "$T/generated-sources/r" -F "$T/resources.ap_" \
  2> "$T/aapt.log" || { cat "$T/aapt.log" >&2; exit 1; }
grep -v -e 'beyond type entryCount' -e 'entry count inconsistent' "$T/aapt.log" >&2 || true
