/*
 * Keeps a 3D rotation as three (cos, sin) pairs, so TransformPoint and ReverseTransformPoint need
 * only multiplications and undo each other while every pair has unit length. Several methods build
 * or combine rotations the same way. They send (0,0,1) and (1,0,1) through the turns involved, aim
 * the Z axis at the first image with SetRXRY, then pass the second image back through
 * ReverseTransformPoint and read RZ from its X and Y. Because the transform is linear, the Z-axis
 * part of the second image reverses onto the Z axis and only shifts Z, so X and Y come from the X
 * axis alone.
 */
package io.dranedex.viewer.android.engine.geometry;

/*
 * Поворот задаётся косинусами и синусами трёх углов:
 * RX (вокруг оси X), RY (вокруг оси Y), RZ (вокруг оси Z).
 *
 * TransformPoint сначала поворачивает точку на RZ, затем на RX, затем на RY.
 * ReverseTransformPoint выполняет обратный поворот.
 */
public class Rotation3D {
    /**
     * TransformPoint uses each pair as given, so a pair that is not unit length scales points as
     * well as turning them.
     */
    public double RXcos;   //Типа X угла RX
    public double RXsin;   //Типа Y угла RX
    public double RYcos;   //Типа X угла RY
    public double RYsin;   //Типа Y угла RY
    public double RZcos;   //Типа X угла RZ
    public double RZsin;   //Типа Y угла RZ

    public Rotation3D() {
        RXsin = 0;
        RXcos = 1;
        RYsin = 0;
        RYcos = 1;
        RZsin = 0;
        RZcos = 1;
    }

    /**
     * Stores the six values as given, without normalizing them.
     */
    Rotation3D(double RXcos, double RXsin, double RYcos, double RYsin, double RZcos, double RZsin) {
        this.RXcos = RXcos;
        this.RXsin = RXsin;
        this.RYcos = RYcos;
        this.RYsin = RYsin;
        this.RZcos = RZcos;
        this.RZsin = RZsin;
    }

    public Rotation3D(Rotation3D p) {
        RXcos = p.RXcos;
        RXsin = p.RXsin;
        RYcos = p.RYcos;
        RYsin = p.RYsin;
        RZcos = p.RZcos;
        RZsin = p.RZsin;
    }

    public Rotation3D Clone() {
        return new Rotation3D(this);
    }


    /**
     * Aims the Z axis at the direction (x, y, z) with no turn about it.
     */
    public Rotation3D(double x, double y, double z) {
        SetRXRY(x, y, z);
        RZcos = 1;
        RZsin = 0;
    }

    public Rotation3D(Point3D p) {
        SetRXRY(p.X, p.Y, p.Z);
        RZcos = 1;
        RZsin = 0;
    }


    /**
     * The RZ pair is normalized, so any positive multiple of it gives the same turn.
     */
    public Rotation3D(double x, double y, double z, double RZcos, double RZsin) {
        SetRXRY(x, y, z);
        SetRZ(RZsin, RZcos);
    }

    /**
     * Entries 0, 4 and 8 of m's array serve as V, and entries 2, 6 and 10 serve as U.
     */
    public Rotation3D(Matrix4x4 m) {
        FromRotateMatrix(m.m[0], m.m[2], m.m[4], m.m[6], m.m[8], m.m[10]);
    }


    /**
     * Angles are in radians; the pairs come straight from cos and sin, so they are unit length.
     */
    public static Rotation3D ByAngles(double RX, double RY, double RZ) {
        return new Rotation3D(Math.cos(RX), Math.sin(RX), Math.cos(RY), Math.sin(RY), Math.cos(RZ), Math.sin(RZ));
    }


    /**
     * atan2 returns the angle within -π to π, whatever angle was set.
     */
    public double GetRX() {
        return Math.atan2(RXsin, RXcos);
    }

    public void SetRX(double i) {
        RXcos = Math.cos(i);
        RXsin = Math.sin(i);
    }

    public double GetRY() {
        return Math.atan2(RYsin, RYcos);
    }

    public void SetRY(double i) {
        RYcos = Math.cos(i);
        RYsin = Math.sin(i);
    }

    public double GetRZ() {
        return Math.atan2(RZsin, RZcos);
    }

    public void SetRZ(double i) {
        RZcos = Math.cos(i);
        RZsin = Math.sin(i);
    }

    public void SetZeroRX() {
        RXcos = 1;
        RXsin = 0;
    }

    public void SetZeroRY() {
        RYcos = 1;
        RYsin = 0;
    }

    public void SetZeroRZ() {
        RZcos = 1;
        RZsin = 0;
    }

    /**
     * Sine comes first, and the pair is scaled to unit length, e.g. (3, 4) gives sin 0.6 and cos
     * 0.8. A zero pair leaves RX unchanged.
     */
    public void SetRX(double RXsin, double RXcos) {
        double d = RXsin * RXsin + RXcos * RXcos;
        if (d == 0) {
            return;
        }
        d = 1 / Math.sqrt(d);
        this.RXcos = RXcos * d;
        this.RXsin = RXsin * d;
    }

    public void SetRY(double RYsin, double RYcos) {
        double d = RYsin * RYsin + RYcos * RYcos;
        if (d == 0) {
            return;
        }
        d = 1 / Math.sqrt(d);
        this.RYcos = RYcos * d;
        this.RYsin = RYsin * d;
    }

    public void SetRZ(double RZsin, double RZcos) {
        double d = RZsin * RZsin + RZcos * RZcos;
        if (d == 0) {
            return;
        }
        d = 1 / Math.sqrt(d);
        this.RZcos = RZcos * d;
        this.RZsin = RZsin * d;
    }

    void SetRX(Point2D p) {
        SetRX(p.Y, p.X);
    }

    void SetRY(Point2D p) {
        SetRY(p.Y, p.X);
    }

    void SetRZ(Point2D p) {
        SetRZ(p.Y, p.X);
    }

    /**
     * Adds the pair's angle using the angle-sum formulas, e.g. RX of 90° plus a (sin 1, cos 0)
     * pair gives cos -1, sin 0. Only the incoming pair is normalized, so the result is unit length
     * only if RX already was.
     */
    public void AddRX(double RXsin, double RXcos) {
        double d = RXsin * RXsin + RXcos * RXcos;
        if (d == 0) {
            return;
        }
        d = 1 / Math.sqrt(d);

        double a = this.RXcos;
        double b = this.RXsin;

        this.RXcos = (a * RXcos - b * RXsin) * d;
        this.RXsin = (b * RXcos + a * RXsin) * d;
    }

    public void AddRY(double RYsin, double RYcos) {
        double d = RYsin * RYsin + RYcos * RYcos;
        if (d == 0) {
            return;
        }
        d = 1 / Math.sqrt(d);
        double a = this.RYcos;
        double b = this.RYsin;

        this.RYcos = (a * RYcos - b * RYsin) * d;
        this.RYsin = (b * RYcos + a * RYsin) * d;
    }

    public void AddRZ(double RZsin, double RZcos) {
        double d = RZsin * RZsin + RZcos * RZcos;
        if (d == 0) {
            return;
        }
        d = 1 / Math.sqrt(d);
        double a = this.RZcos;
        double b = this.RZsin;

        this.RZcos = (a * RZcos - b * RZsin) * d;
        this.RZsin = (b * RZcos + a * RZsin) * d;
    }

    /**
     * The cos and sin of r already form a unit pair, so no scaling is needed here.
     */
    public void AddRX(double r) {
        double RXcos = Math.cos(r);
        double RXsin = Math.sin(r);

        double a = this.RXcos;
        double b = this.RXsin;

        this.RXcos = (a * RXcos - b * RXsin);
        this.RXsin = (b * RXcos + a * RXsin);
    }

    public void AddRY(double r) {
        double RYcos = Math.cos(r);
        double RYsin = Math.sin(r);

        double a = this.RYcos;
        double b = this.RYsin;

        this.RYcos = (a * RYcos - b * RYsin);
        this.RYsin = (b * RYcos + a * RYsin);
    }

    public void AddRZ(double r) {
        double RZcos = Math.cos(r);
        double RZsin = Math.sin(r);

        double a = this.RZcos;
        double b = this.RZsin;

        this.RZcos = (a * RZcos - b * RZsin);
        this.RZsin = (b * RZcos + a * RZsin);
    }


    public void SetIdentity() {
        RXcos = 1;
        RXsin = 0;
        RYcos = 1;
        RYsin = 0;
        RZcos = 1;
        RZsin = 0;
    }


    public void SetRXRYRZ(double RX, double RY, double RZ) {
        RXcos = Math.cos(RX);
        RXsin = Math.sin(RX);
        RYcos = Math.cos(RY);
        RYsin = Math.sin(RY);
        RZcos = Math.cos(RZ);
        RZsin = Math.sin(RZ);
    }


    /**
     * Makes TransformPoint send (0,0,1) to the unit direction of (x, y, z) and leaves RZ alone;
     * e.g. (3, 0, 4) gives RYcos 0.8, RYsin 0.6, RXcos 1, RXsin 0. A point on the Y axis resets RY
     * to no turn, and a zero vector resets RX as well.
     */
    public void SetRXRY(double x, double y, double z) {
        double r2 = x * x + z * z;
        double r = Math.sqrt(r2);

        if (r != 0) {
            double inv = 1 / r;
            RYcos = z * inv;    // RYcos
            RYsin = inv * x;  // RYsin
        } else {
            RYcos = 1;
            RYsin = 0;
        }
        double l = r2 + y * y;
        if (l != 0) {
            l = 1 / Math.sqrt(l);
            RXcos = r * l;    // RXcos
            RXsin = y * l;  // RXsin
        } else {
            RXcos = 1;
            RXsin = 0;
        }
    }

    public void SetRXRY(Point3D p) {
        double r2 = p.X * p.X + p.Z * p.Z;
        double r = Math.sqrt(r2);
        if (r != 0) {
            double inv = 1 / r;
            RYcos = p.Z * inv;    // RYcos
            RYsin = p.X * inv;  // RYsin
        } else {
            RYcos = 1;
            RYsin = 0;
        }
        double l = r2 + p.Y * p.Y;
        if (l != 0) {
            l = 1 / Math.sqrt(l);
            RXcos = r * l;    // RXcos
            RXsin = p.Y * l;  // RXsin
        } else {
            RXcos = 1;
            RXsin = 0;
        }
    }


    // V - направление оси X, U - направление оси Z повёрнутой системы координат
    public void FromRotateMatrix(double Vx, double Ux, double Vy, double Uy, double Vz, double Uz) {
        SetRXRY(Ux, Uy, Uz);           // Поворот, переводящий ось Z в U
        SetZeroRZ();


        // U reverses onto the Z axis, so X and Y here come from V alone, and SetRZ turns the X
        // axis toward them. V need not be unit length; if V is parallel to U, the pair is zero and
        // RZ stays cleared.
        Point3D p2 = ReverseTransformPoint(new Point3D(Vx + Ux, Vy + Uy, Vz + Uz));
        SetRZ(p2.Y, p2.X);

    }

    /**
     * A zero p leaves the rotation unchanged; a is in radians.
     */
    public void AsRotateAroundVector(double a, Point3D p) {
        double l = p.SqrLength();
        if (l <= 0) {
            return;
        }
        l = 1 / Math.sqrt(l);
        double sin = Math.sin(a);
        double cos = Math.cos(a);
        AsRotateAroundVector(l * p.X * sin, l * p.Y * sin, l * p.Z * sin, cos);
    }

    // (x, y, z) - ось поворота, умноженная на синус угла, w - косинус угла
    public void AsRotateAroundVector(double x, double y, double z, double w) {
        // A cosine of at least 0.999999, which is within about 0.08° of no turn, gives the
        // identity.
        if (w >= 0.999999) {
            SetIdentity();
            return;
        }

        // Since sin²/(1 + cos) = 1 − cos, terms such as x·x·a equal axisX²·(1 − cos); these are
        // the Rodrigues-formula terms passed below as V and U.
        double a = 1 / (w + 1);
        double zx = z * x * a;

        FromRotateMatrix(x * x * a + w, zx - y, x * y * a - z, y * z * a + x, zx + y, z * z * a + w);
    }

    // P - центр после поворота на RY,RX (без RZ).
    // Задаёт систему, в которую надо повернуть, чтобы перейти в систему с началом в P.
    // Используется для перехода к локальной системе.
    public void AsTransformPointTo00L(Point3D P) {
        // Both branches make TransformPoint zero P's Y, and each keeps RXcos non-negative.
        if (P.Z > 0) {
            SetRX(-P.Y, P.Z);
        } else {
            SetRX(P.Y, -P.Z);
        }
        // The cosine is P's Z after the RX turn, so P then maps to (0, 0, |P|); e.g. P = (0, 3, 4)
        // gives RXsin -0.6, RXcos 0.8 and no RY turn, and P maps to (0, 0, 5). A zero P leaves RX
        // and RY unchanged.
        SetRY(-P.X, P.Z * RXcos - P.Y * RXsin);
        RZcos = 1;
        RZsin = 0;
    }


    /**
     * This is TransformPoint of (0,0,1) written out, in which RZ drops out.
     */
    public Point3D GetCenterPosition() {
        return new Point3D(RXcos * RYsin, RXsin, RXcos * RYcos);
    }


    public Point3D TransformPoint(Point3D P) {
        double v = P.X * RZcos - P.Y * RZsin;
        double h = P.X * RZsin + P.Y * RZcos;
        double z = -h * RXsin + P.Z * RXcos;
        double y = RXcos * h + P.Z * RXsin;
        return new Point3D(v * RYcos + z * RYsin, y, -v * RYsin + z * RYcos);
    }

    /**
     * Undoes RY, then RX, then RZ, with each sine negated.
     */
    public Point3D ReverseTransformPoint(Point3D P) {
        double v = P.X * RYcos - P.Z * RYsin;
        double h = P.X * RYsin + P.Z * RYcos;
        double z = P.Y * RXcos - RXsin * h;
        double y = P.Y * RXsin + h * RXcos;
        return new Point3D(v * RZcos + z * RZsin, z * RZcos - v * RZsin, y);
    }

    /**
     * Scales each angle on its own, e.g. l = 0.5 turns an RX of 90° into 45°.
     */
    public Rotation3D Part(double l) {
        Rotation3D r = new Rotation3D();
        r.SetRXRYRZ(GetRX() * l, GetRY() * l, GetRZ() * l);
        return r;
    }

    /**
     * Gives the turn that applies this rotation and then r.
     */
    public Rotation3D Add(Rotation3D r) {
        Point3D D1 = TransformPoint(new Point3D(0, 0, 1));
        Point3D D2 = r.TransformPoint(D1);
        D1 = TransformPoint(new Point3D(1, 0, 1));
        D1 = r.TransformPoint(D1); // теперь D1 и D2 - исходный смотрит туда, куда и вектор после поворота
        Rotation3D r0 = new Rotation3D(D2);
        D1 = r0.ReverseTransformPoint(D1);
        r0.SetRZ(D1.Y, D1.X);
        return r0;
    }

    /**
     * Gives the turn that applies this rotation and then undoes r.
     */
    public Rotation3D Sub(Rotation3D r) {
        Point3D D1 = TransformPoint(new Point3D(0, 0, 1));
        Point3D D2 = r.ReverseTransformPoint(D1);
        D1 = TransformPoint(new Point3D(1, 0, 1));
        D1 = r.ReverseTransformPoint(D1); // теперь D1 и D2 - исходный смотрит туда, куда и вектор после поворота
        Rotation3D r0 = new Rotation3D(D2);
        D1 = r0.ReverseTransformPoint(D1);
        r0.SetRZ(D1.Y, D1.X);
        return r0;
    }


    /**
     * In-place form of Add; both images must be taken before SetRXRY overwrites the pairs that
     * TransformPoint reads.
     */
    public void Inc(Rotation3D r) {
        Point3D D1 = TransformPoint(new Point3D(0, 0, 1));
        Point3D D2 = r.TransformPoint(D1);

        D1 = TransformPoint(new Point3D(1, 0, 1));
        D1 = r.TransformPoint(D1); // теперь D1 и D2 - исходный смотрит туда, куда и вектор после поворота

        SetRXRY(D2);
        SetZeroRZ();
        D1 = ReverseTransformPoint(D1);
        SetRZ(D1.Y, D1.X);
    }

    public void Dec(Rotation3D r) {     // Пояснение выше
        Point3D D1 = TransformPoint(new Point3D(0, 0, 1));
        Point3D D2 = r.ReverseTransformPoint(D1);

        D1 = TransformPoint(new Point3D(1, 0, 1));
        D1 = r.ReverseTransformPoint(D1); // теперь D1 и D2 - исходный смотрит туда, куда и вектор после поворота
        SetRXRY(D2);
        SetZeroRZ();
        D1 = ReverseTransformPoint(D1);
        SetRZ(D1.Y, D1.X);
    }

    public Rotation3D Minus() {    //Для этого сначала найдем, куда после обратного поворота указывают точки (0,0,1) и (1,0,1)
        Point3D D1 = ReverseTransformPoint(new Point3D(0, 0, 1));
        Point3D D2 = ReverseTransformPoint(new Point3D(1, 0, 1));

        // Aiming Z at D1 and reading RZ from D2 reversed through r gives the inverse of this
        // rotation.
        Rotation3D r = new Rotation3D(D1);
        Point3D D3 = r.ReverseTransformPoint(D2);
        r.SetRZ(D3.Y, D3.X);
        return r;
    }


    public void FromPanTiltRoll(double pan, double tilt, double roll) {
        // Точки (0,0,1) и (1,0,1) поворачиваются на -tilt вокруг оси X,
        // на -roll вокруг оси Z и на -pan вокруг оси Y
        double tiltCos = Math.cos(-tilt);
        double tiltSin = Math.sin(-tilt);
        // The 0.0 and 1.0 literals are coordinates of the two points. The X-axis tilt leaves both
        // points with Y equal to y and Z equal to z, and their X unchanged.
        double y = tiltCos * 0.0 + tiltSin * 1.0;
        double z = -0.0 * tiltSin + tiltCos * 1.0;

        double rollCos = Math.cos(-roll);
        double rollSin = Math.sin(-roll);
        double ySin = y * rollSin;
        double xAxisX = rollCos * 1.0 - ySin;
        double yCos = y * rollCos;
        double zAxisX = rollCos * 0.0 - ySin;

        double panCos = Math.cos(-pan);
        double panSin = Math.sin(-pan);
        double zSin = z * panSin;
        double zCos = z * panCos;

        // Aims the Z axis at the panned (0,0,1) image and clears RZ before the reverse transform
        // below.
        SetRXRY(panCos * zAxisX + zSin, yCos + rollSin * 0.0, zCos + -zAxisX * panSin);
        RZcos = 1;
        RZsin = 0;

        Point3D p = ReverseTransformPoint(new Point3D(xAxisX * panCos + zSin, rollSin * 1.0 + yCos, -xAxisX * panSin + zCos));
        SetRZ(p.Y, p.X);
    }

    /**
     * Exact comparison, so the same turn stored with rounding differences or with unnormalized
     * pairs compares unequal.
     */
    public boolean Equal(Rotation3D P) {
        return RXcos == P.RXcos && RXsin == P.RXsin &&
                RYcos == P.RYcos && RYsin == P.RYsin &&
                RZcos == P.RZcos && RZsin == P.RZsin;
    }
}
