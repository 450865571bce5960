#!/bin/bash
# Unpacks the support library's AARs (copied by the dependency plugin) and makes R with aapt:
# each AAR's classes go to target/classes (test AARs to target/test-classes), and its resources
# are linked with the app's into target/resources.ap_, which Robolectric reads.
set -euo pipefail
t=target
res_args=()
packages=()
for kind in main test; do
  classes=$t/classes
  [ "$kind" = test ] && classes=$t/test-classes
  mkdir -p "$classes"
  for aar in "$t"/aars/"$kind"/*.aar; do
    [ -e "$aar" ] || continue
    dir=${aar%.aar}
    rm -rf "$dir"
    unzip -q -o "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -x 'META-INF/*' -d "$classes" || [ $? = 11 ]
    if [ "$kind" = main ] && [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
      res_args+=(-S "$dir/res")
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
  done
done
mkdir -p "$t/generated-sources/r"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$t/generated-sources/r" \
  -F "$t/resources.ap_" --extra-packages "$extra"
