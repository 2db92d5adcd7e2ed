#!/usr/bin/env sh
# The start: builds, then runs the console example (Console.java) under Robolectric, which starts
# MainActivity and plays Dart's part on the lines of standard input. See README.md.
set -e
cd "$(dirname "$0")"
mvn -B -q process-test-classes dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/classpath.txt < /dev/null
exec java -Drobolectric.usePreinstrumentedJars=false -cp "target/test-classes:target/classes:$(cat target/classpath.txt)" \
    org.junit.runner.JUnitCore com.dorvalin.dorvalin.Console
