#!/usr/bin/env bash
# Starts CityGuide in MicroEmulator's window, with the stand-ins from stubs/: BlueCove's
# emulated Bluetooth air, the GPS receiver stand-in (GPS_RECEIVERS of them, default 1),
# the data server stand-in, and the phone's C key (stubs/org/microemu/device/default/cityguide.xml).
# Without a display it runs under Xvfb (DISPLAY=:99).
set -e
cd "$(dirname "$0")"
mvn -q -DskipTests package
BT=target/lib/bluecove-2.1.0.jar:target/lib/bluecove-emu-2.1.0.jar
STUBS=target/test-classes
trap 'kill $(jobs -p) 2>/dev/null' EXIT
if [ -z "${DISPLAY:-}" ]; then
  Xvfb :99 -screen 0 1024x768x24 & export DISPLAY=:99
fi
java -cp $BT com.intel.bluetooth.emu.EmuServer &
sleep 2
java -cp $STUBS:target/classes server.DataServer target/CityGuide.jad stubs/traffic.txt &
for i in $(seq "${GPS_RECEIVERS:-1}"); do
  java -Dbluecove.stack=emulator -cp $BT:$STUBS gps.GPSReceiver stubs/drive.nmea &
done
sleep 2
java -Dbluecove.stack=emulator -cp target/lib/microemulator-2.0.4.jar:$BT:$STUBS \
  org.microemu.app.Main --device org/microemu/device/default/cityguide.xml file:$PWD/target/CityGuide.jad
