function abs() { return "abs"; }
