function sumOfSquares(a, b) { return square(a) + square(b); }
