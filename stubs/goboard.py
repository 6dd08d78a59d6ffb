"""Go board for the plain engine stand-ins in this folder: stones, captures and suicide."""

LETTERS = "ABCDEFGHJKLMNOPQRSTUVWXYZ"


def vertex(x, y):
    return LETTERS[x] + str(y + 1)


def point(v):
    """(x, y) of a vertex, None for pass."""
    v = v.upper()
    if v == "PASS":
        return None
    return LETTERS.index(v[0]), int(v[1:]) - 1


class Board:
    def __init__(self, xsize, ysize=None):
        self.xsize, self.ysize = xsize, ysize or xsize
        self.stones = {}

    def points(self):
        return [(x, y) for y in range(self.ysize) for x in range(self.xsize)]

    def neighbours(self, p):
        x, y = p
        return [(a, b) for a, b in ((x - 1, y), (x + 1, y), (x, y - 1), (x, y + 1))
                if 0 <= a < self.xsize and 0 <= b < self.ysize]

    def group(self, p):
        """Stones of the group at p and its liberties."""
        color, stones, libs, todo = self.stones[p], {p}, set(), [p]
        while todo:
            for n in self.neighbours(todo.pop()):
                if n not in self.stones:
                    libs.add(n)
                elif self.stones[n] == color and n not in stones:
                    stones.add(n)
                    todo.append(n)
        return stones, libs

    def play(self, color, p):
        """Places a stone of color ('b' or 'w'), removing groups left without liberties."""
        if p is None:
            return
        self.stones[p] = color
        for n in self.neighbours(p):
            if self.stones.get(n, color) != color:
                stones, libs = self.group(n)
                if not libs:
                    for s in stones:
                        del self.stones[s]
        stones, libs = self.group(p)
        if not libs:
            for s in stones:
                del self.stones[s]

    def legal(self, color, p):
        """Empty and not suicide."""
        if p in self.stones:
            return False
        self.stones[p] = color
        try:
            return bool(self.group(p)[1]) or any(
                self.stones.get(n, color) != color and not self.group(n)[1] for n in self.neighbours(p))
        finally:
            del self.stones[p]
