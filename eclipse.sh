#!/usr/bin/env bash
# Starts the Eclipse IDE workbench that `mvn package` assembles under target/eclipse, with this
# plug-in installed; the arguments go on to Eclipse, e.g. ./eclipse.sh -data workspace
set -e
target=$(cd "$(dirname "$0")" && pwd)/target
bundles=
for jar in "$target"/eclipse/plugins/*.jar "$target"/ea-eclipse-link-*.jar; do
	case ${jar##*/} in
	org.eclipse.osgi-*|org.eclipse.equinox.launcher-*|org.eclipse.jdt.launching.macosx-*) continue ;;
	org.apache.felix.scr-*|org.eclipse.equinox.common-*|org.eclipse.equinox.event-*) start=@2:start ;;
	org.eclipse.core.runtime-*) start=@4:start ;;
	*) start= ;;
	esac
	bundles=$bundles${bundles:+,}reference:file:$jar$start
done
mkdir -p "$target/configuration"
printf 'osgi.bundles=%s\nosgi.bundles.defaultStartLevel=4\n' "$bundles" > "$target/configuration/config.ini"
exec java -Dosgi.framework=file:"$(ls "$target"/eclipse/plugins/org.eclipse.osgi-*.jar)" -jar "$target"/eclipse/plugins/org.eclipse.equinox.launcher-*.jar -os linux -ws gtk -arch "$(uname -m)" \
	-nosplash -consoleLog -clean -configuration "$target/configuration" -application org.eclipse.ui.ide.workbench "$@"
