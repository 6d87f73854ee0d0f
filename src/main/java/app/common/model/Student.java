package app.common.model;

/**
 * Student record. uid 0 means no key, so AttendanceStore does not index it by uid.
 */
public class Student {
    public long uid = 0;
    public String photoUrl;
    public String name;
    public String className;
    public int rollNumber;
    public String firstName;
    public String admissionNumber;
    public Details details;
    public long updatedAt;

    /**
     * Details, Vehicle, Device and the location MapPlace are all created here, so none is null
     * right after construction.
     */
    public Student() {
        details = new Details();
    }

    /**
     * Non-static inner classes, so each instance is bound to its enclosing object.
     */
    public class Details {
        public String routeNumber;
        public String pickupStart;
        public String pickupEnd;
        public String dropEnd;
        public Vehicle vehicle;
        public boolean routeTime;
        public int routeId;
        public String dropStart;

        public Details() {
            vehicle = new Vehicle();
        }

        public class Vehicle {
            public String name;
            public Device device;
            public String type;
            public String category;
            public MapPlace location;
            public boolean charging;
            public int id;

            public Vehicle() {
                device = new Device();
                location = new MapPlace();
            }

            public class Device {
                public String type;
                public long id;
            }
        }
    }
}
