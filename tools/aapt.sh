#!/bin/bash
# 用 Debian 的 aapt 把 src/main/res 与各 AAR 的 res 编成资源包 target/resources.ap_，
# 并生成应用与各库的 R.java（androidx.lifecycle.runtime 的 R 由项目自带，不生成）。
set -e
cd "$(dirname "$0")/.."
out=target/generated-sources/r
mkdir -p "$out" target/aar-res
for f in target/aars/*.aar; do
    d=target/aar/$(basename "$f" .aar)
    [ -f "$d/classes.jar" ] || python3 -m zipfile -e "$f" "$d"
done
args=(-S src/main/res)
pkgs=()
for d in target/aar/*/; do
    name=$(basename "$d")
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
        # 框架包较旧，去掉它不认识的 android:lStar 属性
        rm -rf "target/aar-res/$name"; cp -r "$d/res" "target/aar-res/$name"
        grep -rl 'android:lStar' "target/aar-res/$name" | xargs -r sed -i '/android:lStar/d'
        # aapt 只认 <item type="id">，把新写法 <id name=…/> 改过来
        grep -rl '<id name=' "target/aar-res/$name" | xargs -r sed -i 's/<id name=/<item type="id" name=/g'
        args+=(-S "target/aar-res/$name")
    fi
    if [ -s "$d/R.txt" ] && [ "$pkg" != "androidx.lifecycle.runtime" ]; then pkgs+=("$pkg"); fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml "${args[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J "$out" --extra-packages "$extra" \
    -F target/resources.ap_
