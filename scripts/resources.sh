#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied into TARGET/aar, puts their classes on the class path
# (TARGET/classes) and links the app's and the libraries' resources with aapt into R classes and resources.ap_.
set -euo pipefail
target=$1
base=$(cd "$(dirname "$0")/.." && pwd)
cd "$target/aar"
mkdir -p "$target/classes" "$target/generated-sources/r"
res=() pkgs=()
for aar in *.aar; do
  name=${aar%.aar}
  if [ ! -d "$name" ]; then
    unzip -qo "$aar" -d "$name"
    [ -f "$name/classes.jar" ] && unzip -qo "$name/classes.jar" -d "$target/classes" -x 'META-INF/*'
    rm -f "$name"/res/drawable-v21/{avd_hide_password,avd_show_password,design_password_eye}.xml
  fi
  [ -d "$name/res" ] && res+=(-S "$target/aar/$name/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$name/AndroidManifest.xml" | head -1)")
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -J "$target/generated-sources/r" \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res[@]}" \
  -A "$base/src/main/assets" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$extra" \
  -F "$target/classes/resources.ap_"
mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/classes/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=com.dordavia.sling.expert
PROPS
