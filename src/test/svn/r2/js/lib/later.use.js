function later() { return "later"; }
