#!/usr/bin/env bash
# Called by the pom at generate-sources: unpacks the AARs that the dependency plugin copied into
# target/aar, puts their classes on the class paths, links the app's and the AARs' resources with
# aapt (the AARs' R classes, and target/garson.apk that Robolectric reads), and lays out the files
# that the tests' JVM settings name: a hosts file and the menu service stand-in's key store.
set -euo pipefail
target=$1 keystore=$2 password=$3
root=$(cd "$(dirname "$0")" && pwd)
aars=$target/aar gen=$target/generated-sources/aapt
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$gen"

unpack() { # unpack AAR into DIR, and its classes into CLASSES
  rm -rf "$2" && mkdir -p "$2" && unzip -qo "$1" -d "$2"
  if [ -f "$2/classes.jar" ]; then unzip -qo "$2/classes.jar" -d "$3"; fi
}

res_args=() packages=()
for aar in "$aars"/main/*.aar; do
  dir=$aars/exploded/$(basename "$aar" .aar)
  unpack "$aar" "$dir" "$target/classes"
  if [ -d "$dir/res" ]; then
    # aapt does not know the <id name="x"/> tag.
    find "$dir/res" -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' {} +
    res_args+=(-S "$dir/res")
  fi
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
for aar in "$aars"/test/*.aar; do
  [ -f "$aars/main/$(basename "$aar")" ] || unpack "$aar" "$aars/exploded/$(basename "$aar" .aar)" "$target/test-classes"
done

aapt package -f -m --auto-add-overlay -M "$root/src/main/AndroidManifest.xml" -S "$root/src/main/res" "${res_args[@]}" \
  -I "$aars/android-all-14.jar" -J "$gen" -F "$target/garson.apk" --extra-packages "$(IFS=:; echo "${packages[*]}")"
rm -f "$gen/com/dornezo/garson/R.java" # the given R.java stays

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$target/garson.apk
android_merged_manifest=$root/src/main/AndroidManifest.xml
EOF
echo "127.0.0.1 localhost menu-service.example qrmenu.example" > "$target/hosts"
if [ ! -f "$keystore" ]; then
  keytool -genkeypair -alias stub -keyalg RSA -dname CN=menu-service.example \
    -ext SAN=dns:menu-service.example,dns:qrmenu.example -keystore "$keystore" \
    -storepass "$password" -keypass "$password" -validity 3650 2>/dev/null
fi
