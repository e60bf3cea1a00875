#!/bin/sh
# Plain stand-in for a game server's start script: it logs the start in its own logs/world.log.
cd "$(dirname "$0")" && mkdir -p logs && echo "$(date '+%F %T') world server started" >> logs/world.log
