#!/usr/bin/env bash
# Stand-in for serial devices: loopback ports /dev/COM1 and /dev/COM11, each a
# pseudo-terminal made by socat that sends back whatever is written to it.
# Runs the command it is given while they are there, then stops them and exits
# with the command's exit code. Needs root for the links in /dev.
# Usage: stubs/loopback-ports.sh COMMAND [ARGUMENT...]
set -u
ports=(COM1 COM11)
pids=()
for port in "${ports[@]}"; do
	socat "PTY,link=/dev/$port,raw,echo=0" PIPE &
	pids+=($!)
done
for port in "${ports[@]}"; do
	for _ in $(seq 50); do
		[ -e "/dev/$port" ] && break
		sleep 0.1
	done
done
"$@"
code=$?
kill "${pids[@]}"
wait
exit $code
