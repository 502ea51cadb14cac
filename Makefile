# Run by `mvn compile` (make JAVA_HOME=... OUT=... APK=...): the resource package that
# Robolectric loads, made by Debian's aapt, and the native libraries for this machine: the app's
# streaming client and the JNI glue of the Ogg/Vorbis stand-in (stubs/c).
OUT ?= target/native
APK ?= target/app.ap_
CFLAGS = -O2 -fPIC -shared -Wall -I$(JAVA_HOME)/include -I$(JAVA_HOME)/include/linux

all: $(APK) $(OUT)/libtheoraclientnative.so $(OUT)/liboggnative.so $(OUT)/libvorbisnative.so

$(APK): src/main/AndroidManifest.xml $(wildcard src/main/res/*/*)
	aapt package -f -M src/main/AndroidManifest.xml -S src/main/res -I /usr/share/android-framework-res/framework-res.apk -F $@

$(OUT)/libtheoraclientnative.so: src/main/c/theoraclient.c
	mkdir -p $(OUT) && $(CC) $(CFLAGS) -o $@ $< -ltheoraenc -ltheoradec -logg -lshout

$(OUT)/liboggnative.so: stubs/c/oggnative.c
	mkdir -p $(OUT) && $(CC) $(CFLAGS) -o $@ $< -logg

$(OUT)/libvorbisnative.so: stubs/c/vorbisnative.c
	mkdir -p $(OUT) && $(CC) $(CFLAGS) -o $@ $< -lvorbisenc -lvorbis -logg
