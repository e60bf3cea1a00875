#!/bin/sh
# Plain stand-in for a game server's stop script: it logs the stop in its own logs/world.log.
cd "$(dirname "$0")" && mkdir -p logs && echo "$(date '+%F %T') world server stopped" >> logs/world.log
