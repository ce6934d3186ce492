#!/bin/sh
# The alert report that integration.m2.core.DocumentCounter runs when a collection's data holds
# too few documents: the message (its arguments) goes, with the time, to standard error and to
# <home>/servers/alert_report.log.
log="$(dirname "$0")/../servers/alert_report.log"
mkdir -p "$(dirname "$log")"
echo "$(date '+%Y-%m-%d %H:%M:%S') $*" | tee -a "$log" >&2
