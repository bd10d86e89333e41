#!/usr/bin/env bash
# Builds VoCo if needed and opens it in MicroEmulator's window, as a Siemens S65 with the
# stand-ins of stubs/ ahead of the emulator. The phone's drives 0: and 4: are drives/0 and
# drives/4 here (PHONE_DRIVES changes that). The MIDlet's class loader takes the classes that
# the jar lacks, such as Siemens' file API, from the stand-ins. With no display: xvfb-run -a ./start.sh
set -e
cd "$(dirname "$0")"
mvn -B -q -DskipTests package
mkdir -p "${PHONE_DRIVES:=$PWD/drives}/0" "$PHONE_DRIVES/4"
exec java -Dphone.drives="$PHONE_DRIVES" -cp "$(cat midlet/target/emulator.classpath)" org.microemu.app.Main \
  --appclassloader relaxed --device org/microemu/device/default/siemens-s65.xml midlet/target/VoCo.jar
