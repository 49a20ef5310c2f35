#!/usr/bin/env bash
# The start: builds, then runs the app on Robolectric (Android here), driven from this terminal.
set -euo pipefail
cd "$(dirname "$0")"
mvn -q -B process-test-classes dependency:build-classpath -Dmdep.outputFile=target/classpath.txt -Dmdep.includeScope=test
exec java -Drobolectric.usePreinstrumentedJars=false --add-opens java.base/javax.net=ALL-UNNAMED -Djdk.net.hosts.file=stubs/hosts \
  -Djavax.net.ssl.trustStore=stubs/panel.p12 -Djavax.net.ssl.trustStorePassword=fendenix \
  -cp "target/test-classes:target/classes:$(cat target/classpath.txt):target/monitor/classes.jar" app.fendenix.vpn.Start
