#!/usr/bin/env bash
# Unpacks the libraries that dependency:copy brought (classes into target/classes or target/test-classes),
# then makes R classes and the resource package (target/app.ap_) with Debian's aapt.
set -euo pipefail
cd "$(dirname "$0")/target"
res=() pkgs=()
for scope in main test; do
  out=classes; [ $scope = test ] && out=test-classes
  mkdir -p $out aar
  for f in libs/$scope/*; do
    name=$(basename "${f%.*}")
    case $f in
      *.jar) unzip -qo "$f" -d $out ;;
      *.aar)
        rm -rf aar/$name && unzip -qo "$f" -d aar/$name
        for j in aar/$name/classes.jar aar/$name/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $out; done
        if [ $scope = main ]; then
          if [ -d aar/$name/res ]; then
            find aar/$name/res -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g; /<attr name="android:lStar"\/>/d' {} +
            res+=(-S aar/$name/res)
          fi
          pkgs+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' aar/$name/AndroidManifest.xml | head -1)")
        fi ;;
    esac
  done
done
mkdir -p generated-sources/r
aapt package -f -m --auto-add-overlay --non-constant-id -M ../src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S ../src/main/res "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J generated-sources/r -F app.ap_
