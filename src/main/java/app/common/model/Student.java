package app.common.model;

/**
 * Student record. tagId 0 means no card, so AttendanceStore does not index it by tagId.
 */
public class Student {
    public long tagId = 0;
    public String classTeacher;
    public String name;
    public String className;
    public int id;
    public String rollNumber;
    public String admissionNumber;
    public Details details;
    public long contact;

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
