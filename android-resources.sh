#!/bin/bash
# Build step: unpacks the AARs, makes the resource apk and library R classes with aapt (the app's R
# is the committed R.java), and points Robolectric at them.
set -e
cd target
capacitor=../node_modules/@capacitor/android/capacitor/src/main
res=() packages=com.getcapacitor.android
rm -rf gen aar/*/ && mkdir -p classes gen test-classes/com/android/tools
for aar in aar/*.aar; do
    dir=${aar%.aar}
    unzip -qo "$aar" -d "$dir"
    unzip -qo "$dir/classes.jar" -d classes
    for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d classes; done
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
    packages+=:$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)
done
# aapt v1 refuses <id name="x"/> and android:lStar (API 31), which androidx.core reads
sed -i 's/<id name=/<item type="id" name=/' aar/*/res/values/values.xml
sed -i '/<attr name="android:lStar"\/>/d' aar/core-*/res/values/values.xml
aapt package -f -m --auto-add-overlay --no-version-vectors -M ../src/main/AndroidManifest.xml \
    -S $capacitor/res "${res[@]}" -A $capacitor/assets -I /usr/share/android-framework-res/framework-res.apk \
    -F app.apk -J gen --extra-packages $packages
rm gen/com/obdelix/app/R.java
sed -i 's/\( *public static final int ColorStateListItem\)_lStar\(.*\)/&\n\1_android_lStar\2/' $(grep -rl ColorStateListItem_lStar gen)
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.obdelix.app\n' \
    "$(realpath ../src/main/AndroidManifest.xml)" "$PWD/app.apk" > test-classes/com/android/tools/test_config.properties
