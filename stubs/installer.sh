#!/bin/sh
# STAND-IN installer of a new app version, served by the stand-in SHIELD platform (ShieldStub.java)
# for runs here: it installs nothing and only records that it ran, in $HOME/.cybetower-connect-update.log.
echo "update installer ran at $(date)" >> "$HOME/.cybetower-connect-update.log"
echo "installed (stand-in)"
