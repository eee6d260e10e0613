#!/usr/bin/env bash
# Serves folders of modules as a Subversion repository over HTTP (Apache httpd with mod_dav_svn) on
# 127.0.0.1, each folder committed as the next revision, runs a command with the repository url in
# SVN_REPOSITORY, then stops the server. Installs nothing.
# Usage: bash scripts/svn-server.sh FOLDER... -- COMMAND...   (port: SVN_PORT, default 18080)
set -euo pipefail
port=${SVN_PORT:-18080}
dirs=()
while [ "$1" != "--" ]; do dirs+=("$(cd "$1" && pwd)"); shift; done
shift

# Apache's workers may run as another user, so they must be able to read the folder.
tmp=$(mktemp -d)
chmod 755 "$tmp"
conf=$tmp/httpd.conf
trap 'if [ -f "$tmp/httpd.pid" ]; then pid=$(cat "$tmp/httpd.pid"); apache2 -f "$conf" -k stop
  while kill -0 "$pid" 2>/dev/null; do sleep 0.1; done; fi; rm -rf "$tmp"' EXIT

svnadmin create "$tmp/repo"
svn checkout -q "file://$tmp/repo" "$tmp/wc"
for d in "${dirs[@]}"; do
  cp -r "$d"/. "$tmp/wc"
  svn add -q --force "$tmp/wc"
  svn commit -q -m "$(basename "$d")" "$tmp/wc"
done

modules=/usr/lib/apache2/modules
cat > "$conf" <<CONF
ServerRoot "$tmp"
ServerName 127.0.0.1
Listen 127.0.0.1:$port
PidFile "$tmp/httpd.pid"
ErrorLog "$tmp/error.log"
DefaultRuntimeDir "$tmp"
LoadModule mpm_event_module $modules/mod_mpm_event.so
LoadModule authz_core_module $modules/mod_authz_core.so
LoadModule dav_module $modules/mod_dav.so
LoadModule dav_svn_module $modules/mod_dav_svn.so
<Location /svn/repo>
  DAV svn
  SVNPath "$tmp/repo"
  Require all granted
</Location>
CONF
apache2 -f "$conf" -k start

url=http://127.0.0.1:$port/svn/repo
for _ in $(seq 50); do
  svn info --non-interactive "$url" >/dev/null 2>&1 && break
  sleep 0.2
done
svn info --non-interactive "$url" >/dev/null || { cat "$tmp/error.log" >&2; exit 1; }
echo "Serving $url" >&2

SVN_REPOSITORY=$url "$@"
