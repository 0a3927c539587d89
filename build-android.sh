#!/usr/bin/env bash
# Called by the pom from target/: unpacks the AARs that Maven copied to aar/, links the resources
# with Debian's aapt, takes this machine's OpenCV native from openpnp's jar ($1) and writes
# Robolectric's test config.
set -euo pipefail
base=$(cd .. && pwd)
mkdir -p classes test-classes/com/android/tools generated-sources/r native
for a in aar/*.aar; do
    rm -rf "${a%.aar}" && unzip -qo "$a" -d "${a%.aar}"
    # OpenCV's core classes come from openpnp's jar, and Utils from stubs/.
    unzip -qo "${a%.aar}/classes.jar" -d classes -x 'org/opencv/[!ae]*' 'org/opencv/android/Utils.class' \
        2>/dev/null || [ $? = 11 ]
done
aapt package -f -m --auto-add-overlay --extra-packages androidx.appcompat:org.opencv \
    -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" \
    -S aar/appcompat/res -S aar/core/res -S aar/opencv/res \
    -I /usr/share/android-framework-res/framework-res.apk -J generated-sources/r -F resources.ap_
arch=$(uname -m); [ "$arch" = aarch64 ] && arch=ARMv8
unzip -qjo "$1" "nu/pattern/opencv/linux/$arch/libopencv_java453.so" -d native
mv native/libopencv_java453.so native/libopencv_java4.so
cat > test-classes/com/android/tools/test_config.properties <<END
android_resource_apk=$base/target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=com.brasano.holdon
END
