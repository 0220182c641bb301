#!/bin/bash
# Stand-in for the graph cleanup of the console (graph_del of user.properties; LogGraphExecute runs
# "graph_del <imgFileDir>" before it draws a new graph): removes the graphs (Graph*.jpg) of the folder
# that are older than an hour. Usage: graph_del.sh <folder>
[ -d "$1" ] || exit 0
find "$1" -maxdepth 1 -name 'Graph*.jpg' -mmin +60 -delete
