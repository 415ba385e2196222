/*
 * Stores order records in the "orders" table of a WaspDb and answers the app's queries about them.
 * Every method locks on DatabaseHelper.class, and methods call each other inside that lock, which
 * the reentrant monitor allows. Queries read all stored values, filter them with Guava predicates,
 * and either keep store order or sort with one of the date comparators. The remove methods delete
 * exactly the records that a query returns. Many lists derive from getPendingOrders, so they only
 * ever hold ready orders that are not active.
 */
package storage;

import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.collect.FluentIterable;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.rehacktive.waspdb.WaspDb;
import net.rehacktive.waspdb.WaspHash;

import app.ui.Logger;

import entities.OrderRecord;

import validation.OrderValidator;

import su.zenlebex.client305_MVGroupTechnologics.model.Order;

/**
 * Хранилище заказов
 *
 */
public class OrderStorage extends WaspStorage {

    /**
     * Newest dateR first: an earlier o1 sorts after o2. A record with a null dateR sorts after any
     * record that has a date, and two null dates count as equal.
     */
    private final static Comparator orderByDateR = new Comparator<OrderRecord>() {
        @Override
        public int compare(OrderRecord o1, OrderRecord o2) {
            if (o1.dateR == null || o2.dateR == null) {
                if (o1.dateR != null)
                    return -1;
                if (o2.dateR != null)
                    return 1;
                return 0;
            } else if (o1.dateR.before(o2.dateR))
                return 1;
            else if (o1.dateR.after(o2.dateR))
                return -1;
            return 0;
        }
    };

    private final static Comparator orderByDateS = new Comparator<OrderRecord>() {
        @Override
        public int compare(OrderRecord o1, OrderRecord o2) {

            if (o1.dateS == null || o2.dateS == null)
                return 0;
            else if (o1.dateS.before(o2.dateS))
                return 1;
            return 0;
        }
    };

    /**
     * Sorts oldest dateT first, with records that lack a dateT ahead of all dated ones. For a
     * dated o1 and an undated o2 the result is 1, so o1 sorts after o2.
     */
    private final static Comparator orderByDateT = new Comparator<OrderRecord>() {
        @Override
        public int compare(OrderRecord o1, OrderRecord o2) {
            if (o1.dateT == null || o2.dateT == null) {
                if (o1.dateT != null)
                    return 1;
                if (o2.dateT != null)
                    return -1;
                return 0;
            }
            return o1.dateT.compareTo(o2.dateT);
        }
    };


    OrderStorage(WaspDb db) {
        super(db);
    }

    @Override
    protected String getTableName() {
        return "orders";
    }

    /**
     * Изменить идентификатор заказа
     */
    public Order changeOrderId(int oldId, int newId) {
        // oldId must be stored, since the record is used without a null check. The record is
        // removed under its old key before it is put under the new one, and the returned Order is
        // built from a fresh read of newId.
        synchronized (DatabaseHelper.class) {
            WaspHash hash = getHash();
            OrderRecord rec = (OrderRecord) hash.get(oldId);
            hash.remove(oldId);
            rec.id = newId;
            hash.put(newId, rec);
            return new Order((OrderRecord) hash.get(newId));
        }
    }


    /**
     * Удалить отправленные заказы
     */
    public void removeSent() {
        synchronized (DatabaseHelper.class) {
            // Only orders that are ready, not active, sent and not archived are removed, because
            // getSentOrders starts from getPendingOrders.
            List<OrderRecord> sentOrders = getSentOrders();
            // The query and the removals share one lock, so no other method of this store can
            // change the table in between.
            for (OrderRecord rec : sentOrders)
                removeById(rec.id);
        }
    }

    /**
     * Поиск активного заказа
     */
    public Order findActiveOrder() {
        synchronized (DatabaseHelper.class) {
            Logger.info("storage", "Поиск активного заказа");
            List<OrderRecord> list = getHash().getAllValues();
            if (list != null) {
                // Takes the first active record in the order the hash yields its values. The
                // result is null when no record is active or when the table gives no value list.
                Optional<OrderRecord> optRec = FluentIterable.from(list).firstMatch(new Predicate<OrderRecord>() {
                    @Override
                    public boolean apply(OrderRecord input) {
                        if (input == null)
                            return false;
                        return input.active;
                    }
                });
                Logger.info("storage", "Поиск активного заказа завершен");

                if (optRec.isPresent()) {
                    OrderRecord rec = optRec.get();
                    Logger.info("storage", "Поиск активного заказа завершен");
                    return new Order(rec);
                }
                Logger.info("storage", "Поиск активного заказа завершен. Заказ не найден");
            }
        }
        return null;
    }

    /**
     * Список заказов, ожидающих получения
     */
    public List getReadyOrders() {
        synchronized (DatabaseHelper.class) {
            List<OrderRecord> list = getHash().getAllValues();
            if (list != null) {
                // Unlike getPendingOrders, this keeps ready orders that are also active. The
                // result is an immutable list sorted by dateT with undated records first, while
                // the empty fallback below is a mutable ArrayList.
                return FluentIterable.from(list).filter(new Predicate<OrderRecord>() {
                    @Override
                    public boolean apply(OrderRecord input) {
                        if (input == null)
                            return false;
                        return input.ready;
                    }
                }).toSortedList(orderByDateT);
            }
        }
        return new ArrayList();
    }


    /**
     * Список заказов, ожидающих подтверждения
     */
    public List getScheduledOrders() {
        synchronized (DatabaseHelper.class) {
            List<OrderRecord> list = getHash().getAllValues();
            if (list != null) {
                // Keeps orders that have a dateR and are neither active nor ready, newest dateR
                // first.
                return FluentIterable.from(list).filter(new Predicate<OrderRecord>() {
                    @Override
                    public boolean apply(OrderRecord input) {
                        if (input == null)
                            return false;
                        if (input.dateR == null)
                            return false;
                        if (!(!input.active && !input.ready))
                            return false;
                        return true;
                    }
                }).toSortedList(orderByDateR);
            }
        }
        return new ArrayList();
    }

    /**
     * Список заказов, ожидающих получения
     */
    public List getPendingOrders() {
        synchronized (DatabaseHelper.class) {
            List<OrderRecord> list = getHash().getAllValues();
            if (list != null) {
                // Keeps orders that are ready and not active, sorted oldest dateT first with
                // undated records ahead. Most other lists here start from this one.
                return FluentIterable.from(list).filter(new Predicate<OrderRecord>() {
                    @Override
                    public boolean apply(OrderRecord input) {
                        if (input == null)
                            return false;
                        if (!input.ready)
                            return false;
                        if (input.active)
                            return false;
                        return true;
                    }
                }).toSortedList(orderByDateT);
            }
        }
        return new ArrayList();
    }


    /**
     * Поиск следующего подтвержденного заказа
     */
    public Order findNextConfirmedOrder() {
        synchronized (DatabaseHelper.class) {
            Logger.info("storage", "Поиск следующего подтвержденного заказа");
            // The pending list is sorted by dateT, so the first match is the oldest ready order
            // that is not sent, not cancelled and not marked invalid by OrderValidator. A null
            // validationId counts as valid.
            List<OrderRecord> list = getPendingOrders();
            Optional<OrderRecord> optRec =
                    FluentIterable.from(list)
                            .firstMatch(new Predicate<OrderRecord>() {
                                @Override
                                public boolean apply(OrderRecord input) {
                                    if (input == null)
                                        return false;
                                    if (input.active)
                                        return false;
                                    if (input.sent)
                                        return false;
                                    if (input.cancelled)
                                        return false;
                                    Integer validationId = input.validationId;
                                    if (validationId != null && OrderValidator.isInvalid(validationId))
                                        return false;
                                    return true;
                                }
                            });
            Logger.info("storage", "Поиск следующего заказа завершен");
            if (!optRec.isPresent()) {
                Logger.info("storage", "Поиск следующего подтвержденного заказа завершен. Заказ не найден");
                return null;
            }
            OrderRecord rec = optRec.get();
            Logger.info("storage", "Поиск следующего подтвержденного заказа завершен");
            return new Order(rec);
        }
    }


    /**
     * Поиск заказа по идентификатору
     */
    public Order findOrderById(int id) {
        // A negative id is tried first as a server code. If no record has that code, the id is
        // then looked up as a hash key. findOrderByCode takes the lock itself, so this part runs
        // outside it.
        if (id < 0) {
            Order order = findOrderByCode(id);
            if (order != null)
                return order;

        }
        synchronized (DatabaseHelper.class) {
            Order order = null;
            Logger.info("StorageOrders", String.format("Поиск заказа по идентификатору %s", id));
            // Any failure while reading is logged, and the method returns null, the same result as
            // a missing record.
            try {
                WaspHash hash = getHash();
                OrderRecord rec = (OrderRecord) hash.get(id);
                if (rec != null)
                    order = new Order(rec);
            } catch (Exception e) {
                Logger.error("StorageOrders", "Не удалось получишь заказ из хранилища");
            }
            Logger.info("StorageOrders", "Поиск заказа по идентификатору завершен");

            return order;
        }
    }

    /**
     * Поиск заказа по коду
     */
    public Order findOrderByCode(final Integer code) {

        // Only zero and negative codes are searched; a null or positive code returns null without
        // reading. For example, code -5 matches the first record whose code equals -5, and records
        // with a null code never match.
        if (code == null || code > 0)
            return null;

        synchronized (DatabaseHelper.class) {
            List<OrderRecord> list = getHash().getAllValues();
            if (list != null) {
                Optional<OrderRecord> optRec =
                        FluentIterable.from(list)
                                .firstMatch(new Predicate<OrderRecord>() {
                                    @Override
                                    public boolean apply(OrderRecord input) {
                                        if (input == null)
                                            return false;
                                        return code.equals(input.code);
                                    }
                                });
                if (optRec.isPresent()) {
                    OrderRecord rec = optRec.get();
                    return new Order(rec);
                }
            }
        }
        return null;
    }

    /**
     * Список неотправленных заказов
     */
    public List getUnsentOrders() {
        synchronized (DatabaseHelper.class) {
            List<OrderRecord> list = getPendingOrders();
            if (list != null) {
                // Keeps pending orders that are neither sent nor cancelled, in the dateT order of
                // getPendingOrders.
                return FluentIterable.from(list)
                        .filter(new Predicate<OrderRecord>() {
                            @Override
                            public boolean apply(OrderRecord input) {
                                if (input == null)
                                    return false;
                                return !input.sent && !input.cancelled;
                            }
                        })
                        .toList();
            }
        }
        return new ArrayList();
    }


    /**
     * Список отменённых заказов
     */
    public List getCancelledOrders() {
        synchronized (DatabaseHelper.class) {
            List<OrderRecord> list = getPendingOrders();
            if (list != null) {
                // Keeps cancelled pending orders, resorted newest dateR first. removeCancelled
                // deletes exactly these.
                return FluentIterable.from(list)
                        .filter(new Predicate<OrderRecord>() {
                            @Override
                            public boolean apply(OrderRecord input) {
                                if (input == null)
                                    return false;
                                return input.cancelled;
                            }
                        })
                        .toSortedList(orderByDateR);
            }
        }
        return new ArrayList();
    }

    /**
     * Список отправленных заказов
     */
    public List getSentOrders() {
        synchronized (DatabaseHelper.class) {
            List<OrderRecord> list = getPendingOrders();
            if (list != null) {
                // Keeps sent pending orders that are not yet archived, in dateT order. removeSent
                // deletes exactly these.
                return FluentIterable.from(list)
                        .filter(new Predicate<OrderRecord>() {
                            @Override
                            public boolean apply(OrderRecord input) {
                                if (input == null)
                                    return false;
                                return input.sent && !input.archived;
                            }
                        })
                        .toList();
            }
        }
        return new ArrayList();
    }

    /**
     * Удалить отмененные заказы
     */
    public void removeCancelled() {
        synchronized (DatabaseHelper.class) {
            // The lock is held across the query and every removal, so the list cannot change
            // between them through this store.
            List<OrderRecord> cancelledOrders = getCancelledOrders();
            for (OrderRecord rec : cancelledOrders)
                removeById(rec.id);
        }
    }

    /**
     * The orders made on the device that the server has not numbered yet (code 0 or below), but
     * the active one, which the service registers on its own ($DORD).
     */
    public List getUnregistered() {
        synchronized (DatabaseHelper.class) {
            List<OrderRecord> list = getHash().getAllValues();
            if (list != null) {
                return FluentIterable.from(list).filter(new Predicate<OrderRecord>() {
                    @Override
                    public boolean apply(OrderRecord input) {
                        return input != null && input.independent && !input.active && (input.code == null || input.code <= 0);
                    }
                }).toList();
            }
        }
        return new ArrayList();
    }

    /**
     * Removes the unregistered orders, once the server has registered them.
     */
    public void clearUnregistered() {
        synchronized (DatabaseHelper.class) {
            // Each record that the filter matches when this runs is deleted by its id, under the
            // same lock as the query.
            List<OrderRecord> unregistered = getUnregistered();
            for (OrderRecord rec : unregistered)
                removeById(rec.id);
        }
    }

    /**
     * Обновляет данные о заказе
     */
    public Order updateOrder(Order order) {
        synchronized (DatabaseHelper.class) {
            // If a record with this id exists, the incoming values are passed to setValues on an
            // Order wrapping the stored record, and that Order is saved and returned instead of
            // the argument. Otherwise the argument's data is saved as it is.
            OrderRecord oldRec = (OrderRecord) getHash().get(order.getId());
            if (oldRec != null) {
                Order oldOrder = new Order(oldRec);
                oldOrder.setValues(order.getValues());
                order = oldOrder;
            }
            save(order.data);
            return order;
        }
    }

}
