#!/bin/bash
# Stand-in TV for runs and tests (not part of the app). Makes network namespace mstv with a veth pair
# (phone side mstv0 10.77.0.1/24 in the root namespace, TV side mstv1 10.77.0.2/24 in mstv) and runs the
# stand-in TV (stubs/tv, JDK only) there. Run as root; idempotent. MSTV_NS names another TV namespace; the
# phone side is made in the namespace the script runs in (e.g. under `ip netns exec phone-x`).
#   stubs/mstv.sh start [TV options...]   compile stubs/tv, (re)start the TV; log target/tv.log, pid target/tv.pid
#   stubs/mstv.sh stop                    stop the TV (the namespace stays)
#   stubs/mstv.sh ctl <line>              a control-port line to 10.77.0.2:6599 (next, prev, rotate N,
#                                         slideshow 0|1, exit, stop, tvreturn-close, unanswered N)
set -e
cd "$(dirname "$0")/.."
NS=${MSTV_NS:-mstv}
PID=target/tv.pid
LOG=target/tv.log

setup() {
	# a namespace made under another `ip netns exec` may be left as a stale name: make it anew
	ip netns exec $NS true 2>/dev/null || { ip netns delete $NS 2>/dev/null || true; ip netns add $NS; }
	ip link show mstv0 >/dev/null 2>&1 || ip link add mstv0 type veth peer name mstv1 netns $NS
	ip addr replace 10.77.0.1/24 broadcast 10.77.0.255 dev mstv0
	ip link set mstv0 up
	ip -n $NS addr replace 10.77.0.2/24 broadcast 10.77.0.255 dev mstv1
	ip -n $NS link set mstv1 up
	ip -n $NS link set lo up
	ip route replace 239.0.0.0/8 dev mstv0
	ip -n $NS route replace 239.0.0.0/8 dev mstv1
}

stop_tv() {
	[ -f $PID ] || return 0
	local pid
	pid=$(cat $PID)
	if grep -qa tv.StandInTv /proc/$pid/cmdline 2>/dev/null; then
		kill $pid
		for _ in $(seq 50); do
			kill -0 $pid 2>/dev/null || break
			sleep 0.1
		done
		kill -0 $pid 2>/dev/null && kill -9 $pid
	fi
	rm -f $PID
}

case "$1" in
start)
	shift
	setup
	mkdir -p target/tv-classes
	javac -d target/tv-classes stubs/tv/tv/*.java
	stop_tv
	setsid bash -c 'echo $$ > '$PID'; exec ip netns exec '$NS' java -cp target/tv-classes tv.StandInTv --bind 0.0.0.0 --broadcast 10.77.0.255 "$@"' \
		tv "$@" > $LOG 2>&1 < /dev/null &
	for _ in $(seq 600); do
		grep -q '^ready' $LOG 2>/dev/null && break
		sleep 0.1
	done
	if ! grep -q '^ready' $LOG; then
		echo "stand-in TV did not start, see $LOG" >&2
		cat $LOG >&2
		exit 1
	fi
	echo "stand-in TV running in netns $NS at 10.77.0.2, pid $(cat $PID), log $LOG"
	;;
stop)
	stop_tv
	echo "stand-in TV stopped"
	;;
ctl)
	shift
	exec 3<>/dev/tcp/10.77.0.2/6599
	printf '%s\n' "$*" >&3
	read -r -t 5 reply <&3 || reply="(no reply)"
	exec 3>&-
	echo "$reply"
	[ "$reply" = ok ]
	;;
*)
	echo "usage: $0 start [TV options...] | stop | ctl <line>" >&2
	exit 2
	;;
esac
