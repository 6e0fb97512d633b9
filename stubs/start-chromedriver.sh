#!/usr/bin/env bash
# Stand-in for the Selenium hub: Debian's chromedriver, which speaks the WebDriver protocol that RemoteWebDriver
# uses, started in the background on a loopback port (the first argument, 4444 by default). As root it runs as the
# unprivileged user scoobydoo, since Chromium refuses to run as root with its sandbox. Waits until it is ready.
set -euo pipefail
port="${1:-4444}"
command=(chromedriver --port="$port")
if [ "$(id -u)" = 0 ]; then
    id scoobydoo >/dev/null 2>&1 || useradd --create-home scoobydoo
    command=(runuser -u scoobydoo -- "${command[@]}")
fi
(cd /tmp && nohup "${command[@]}" >/tmp/chromedriver.log 2>&1 &)
for _ in $(seq 50); do
    curl -sf "http://127.0.0.1:$port/status" >/dev/null && exit 0
    sleep 0.2
done
echo "chromedriver did not start on port $port" >&2
exit 1
