package mas.carmanagement.model;

// A car of the user: model in first, registration number in second, car id in third
public class CarRecord extends TripleHolder {
}
