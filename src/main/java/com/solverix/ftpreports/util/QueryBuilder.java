/*
 * Builds the SQL text for three booking reports, each a MySQL SELECT over booking, affiliate, car
 * and depot tables with money columns converted through exchange_rate and a date filter chosen by
 * the BookingType. Each method appends fixed fragments to a StringBuilder in a set order, adds the
 * filter for the type, and returns the string with JDBC placeholders still unbound. The caller
 * must bind values in the order the placeholders appear: the rate argument for every exchange_rate
 * call, then the affiliate value, then the two bounds of the date range. Any exception is handed
 * to Hale with the APPSUPPORT destination and rethrown as a QueryException.
 */
package com.solverix.ftpreports.util;

import com.solverix.ftpreports.enums.BookingType;
import com.solverix.ftpreports.exceptions.QueryException;
import com.solverix.hale.EmailDestinations;
import com.solverix.hale.Hale;

/**
 * Holds no state; every method is static and builds a fresh StringBuilder on each call, so calls
 * do not affect one another.
 */
public class QueryBuilder extends UtilityManager {

    /**
     * Selects bookings for the affiliates matched by the IN placeholder and filters them by
     * drop-off time (completed or cancelled) or by first payment date (booked). A BookingType for
     * which none of isCompleted, isBooked and isCancelled is true gets no date filter and so two
     * fewer placeholders.
     */
    protected static String getESKYReportQuery(BookingType queryType) throws QueryException {

        StringBuilder query = new StringBuilder();

        // A null queryType raises a NullPointerException at the first isCompleted call, which this
        // try turns into a QueryException carrying that exception's message.
        try {

            // Converting to latin1, casting to binary and reading as utf8 takes the stored bytes
            // and decodes them as UTF-8 text. CONCAT returns NULL when either name part is NULL,
            // so a row with no matching account manager shows NULL rather than a lone space.
            query.append(
                    "SELECT date_format(b.first_date,'%Y-%m-%d %H:%i:%s') as first_date, u.userid affiliatecode, CONVERT(CAST(CONVERT(usernames.companyName USING latin1) AS BINARY) USING utf8) affiliate_company, CONCAT(CONVERT(CAST(CONVERT(account_manager.firstname USING latin1) AS BINARY) USING utf8),' ',CONVERT(CAST(CONVERT(account_manager.lastname USING latin1) AS BINARY) USING utf8)) as account_manager, "
            );

            // State checks cancellation before the drop-off time, so a cancelled booking is never
            // Completed. Duration rounds partial days up: 71 hours is 255600 s, 2.96 days, giving
            // 3, and 73 hours gives 4. For discpercent, a converted discount of 20 and car price
            // of 180 give 20/200*100 = 10.00, with price_without_discount 200. These columns hold
            // the first 14 placeholders, each the third argument of exchange_rate. Cancelled rows
            // report 0 for CarProfit, DERvalue and DERcommission, and CommissionValue is 0 when no
            // commission row joins.
            query.append(
                    "CONVERT(CAST(CONVERT(b.title USING latin1) AS BINARY) USING utf8) AS title, CONVERT(CAST(CONVERT(b.firstname USING latin1) AS BINARY) USING utf8) AS firstname, CONVERT(CAST(CONVERT(b.lastname USING latin1) AS BINARY) USING utf8) AS lastname, b.zip, b.Email, b.flight_no, b.reserv_num, 0 as rebook_without_fpd, languages.lang, cor.name AS cor, date_format(b.pick_up_time,'%Y-%m-%d %H:%i:%s') as pick_up_time, date_format(b.drop_off_time,'%Y-%m-%d %H:%i:%s') as drop_off_time, " +
                    "d.company, b_additional.pay_local, ad_plat, ad_camp, CEIL((UNIX_TIMESTAMP(b.drop_off_time) - UNIX_TIMESTAMP(b.pick_up_time)) / 86400) AS Duration, v_location_trans.location, " +
                    "v_location_trans.country, IF (b.lastcancelled IS NOT NULL, 'Cancelled', IF (b.drop_off_time < now(), 'Completed', 'Booked')) AS State, ROUND(b.car_price*exchange_rate(b.reserv_num,b.version,?),2) AS OriginalSellingPrice, " +
                    "ROUND(b.car_price*exchange_rate(b.reserv_num,b.version,?),2) AS ActualSellingPrice, ROUND(if (b.lastcancelled is null,b.car_profit,0)*exchange_rate(b.reserv_num,b.version,?),2) AS CarProfit, " +
                    "ROUND(IFNULL(commission.comm*exchange_rate(b.reserv_num,b.version,?),0),2) AS CommissionValue, ROUND(if (b.lastcancelled is null,b.extra_profit,0)*exchange_rate(b.reserv_num,b.version,?),2) AS DERvalue, " +
                    "ROUND((if (b.lastcancelled is null,der_com,0)*exchange_rate(b.reserv_num,b.version,?)),2) AS DERcommission, " +
                    "ROUND(IFNULL((commission.comm*exchange_rate(b.reserv_num,b.version,?))+(if (b.lastcancelled is null,der_com,0)*exchange_rate(b.reserv_num,b.version,?)),0),2) AS Totalcommissionpayable, " +
                    "ROUND(b.discount*exchange_rate(b.reserv_num,b.version,?),2) AS discountEUR, " +
                    "ROUND((b.discount*exchange_rate(b.reserv_num,b.version,?) / ((b.discount*exchange_rate(b.reserv_num,b.version,?))+(b.car_price*exchange_rate(b.reserv_num,b.version,?))))*100,2) AS discpercent, " +
                    "ROUND((b.car_price*exchange_rate(b.reserv_num,b.version,?))+(b.discount*exchange_rate(b.reserv_num,b.version,?)),2) as price_without_discount, " +
                    "internal_class, b.mfc, IF(nonsubs.email IS NULL, 0 ,1) AS email_marketing_opt_out, b.money_moved_now, date_format(b.lastcancelled,'%Y-%m-%d %H:%i:%s') as lastcancelled, b.cur AS OriginalCurrency "
            );

            // The four comma-joined tables are linked only by the WHERE conditions on
            // affiliate_id, car_id and pick_up_loc. Dropping any of those turns the join into a
            // cross product.
            query.append("FROM(titan1.b,titan1.u,titan1.d,titan1.a) ");

            // This is the 15th placeholder. It binds one value, so the IN list has a single
            // element and works like an equality test.
            query.append(
                    "INNER JOIN(SELECT companyName,assignedCode,contactPerson,serverName FROM jupiter1.AFFILIATE WHERE jupiter1.AFFILIATE.assignedCode in (?) GROUP BY companyName) usernames ON titan1.u.company = usernames.companyName "
            );
            // LEFT JOIN keeps bookings whose affiliate has no account manager.
            query.append("LEFT JOIN u account_manager ON u.account_manager = account_manager.id ");
            // INNER JOIN drops any booking whose lang has no row in languages.
            query.append("INNER JOIN titan1.languages languages ON b.lang = languages.id ");
            query.append(
                    "LEFT JOIN titan1.v_location_trans ON (d.location_id = v_location_trans.location_id AND v_location_trans.lang = '33') "
            );
            query.append("LEFT JOIN titan1.b_additional_info ON b.reserv_num=b_additional_info.reserv_num ");
            query.append("LEFT JOIN titan1.b_additional ON b.reserv_num=b_additional.reserv_num ");
            query.append("LEFT JOIN titan1.commission ON b.commission = commission.id ");
            query.append("LEFT JOIN commission_funded_discount ON commission_funded_discount.reserv_num=b.reserv_num ");
            query.append("LEFT JOIN titan1.cor ON cor.id=b_additional.cor_id ");
            // INNER JOIN keeps only bookings that have a first-payment-date row, for every
            // BookingType.
            query.append("INNER JOIN `cygnus-x1`.firstpaymentdate fpd ON fpd.reserv_num = b.reserv_num ");
            query.append("LEFT JOIN (SELECT NULL as email from dual) as nonsubs ON b.email = nonsubs.email ");

            // The percent test accepts both NULL, from bookings with no funded-discount row
            // through the LEFT JOIN, and an explicit 0. Any non-zero percent excludes the booking.
            query.append(
                    "WHERE b.affiliate_id = u.id AND b.car_id=a.id AND (commission_funded_discount.percent is null OR commission_funded_discount.percent=0) "
            );

            // Only the first matching test applies. If a type reported more than one flag,
            // completed would win over booked and booked over cancelled.
            if (queryType.isCompleted()) {
                // Together with the BETWEEN below, this caps the range at the current moment, so a
                // range that ends in the future yields only bookings already dropped off.
                query.append("AND b.drop_off_time < now() ");
                query.append("AND b.drop_off_time BETWEEN ? AND ? ");
                query.append("AND b.lastcancelled IS NULL ");
            } else if (queryType.isBooked()) {
                // Booked rows are chosen by when they were first paid, whatever their drop-off
                // time or cancellation state.
                query.append("AND fpd.payment_date BETWEEN ? AND ? ");
            } else if (queryType.isCancelled()) {
                // Cancelled rows here are still chosen by drop-off time inside the range, not by
                // when they were cancelled.
                query.append("AND b.drop_off_time < now() ");
                query.append("AND b.drop_off_time BETWEEN ? AND ? ");
                query.append("AND b.lastcancelled IS NOT NULL ");
            }

            // Appended after the type filter but holds no placeholders, so the binding order of
            // the date range does not change.
            query.append("AND b.pick_up_loc = d.id AND b.QUOTE <> 1 ");
        } catch (Exception e) {
            // The class and method names passed here are string literals, so renaming the method
            // does not update them.
            new Hale(EmailDestinations.APPSUPPORT, "QueryBuilder", "getESKYReportQuery", e);
            // Only the message is carried over, so the original exception's type and stack trace
            // are not part of the QueryException.
            throw new QueryException(e.getMessage());
        }

        return query.toString();
    }

    /**
     * Shares the ESKY column list but matches one affiliate by company name and, for booked
     * reports, unions paid bookings with rebooked ones. Placeholder order is the 14 rate
     * arguments, the company name, then the date bounds; a booked query repeats that sequence
     * twice, 34 placeholders in all.
     */
    protected static String getEasyCarPelikanReportQuery(BookingType queryType) throws QueryException {

        StringBuilder query = new StringBuilder();

        try {

            query.append(
                    "SELECT date_format(b.first_date,'%Y-%m-%d %H:%i:%s') as first_date, u.userid affiliatecode, CONVERT(CAST(CONVERT(usernames.companyName USING latin1) AS BINARY) USING utf8) affiliate_company, CONCAT(CONVERT(CAST(CONVERT(account_manager.firstname USING latin1) AS BINARY) USING utf8),' ',CONVERT(CAST(CONVERT(account_manager.lastname USING latin1) AS BINARY) USING utf8)) as account_manager, "
            );

            query.append(
                    "CONVERT(CAST(CONVERT(b.title USING latin1) AS BINARY) USING utf8) AS title, CONVERT(CAST(CONVERT(b.firstname USING latin1) AS BINARY) USING utf8) AS firstname, CONVERT(CAST(CONVERT(b.lastname USING latin1) AS BINARY) USING utf8) AS lastname, b.zip, b.Email, b.flight_no, b.reserv_num, 0 as rebook_without_fpd, languages.lang, cor.name AS cor, date_format(b.pick_up_time,'%Y-%m-%d %H:%i:%s') as pick_up_time, date_format(b.drop_off_time,'%Y-%m-%d %H:%i:%s') as drop_off_time, " +
                    "d.company, b_additional.pay_local, ad_plat, ad_camp, CEIL((UNIX_TIMESTAMP(b.drop_off_time) - UNIX_TIMESTAMP(b.pick_up_time)) / 86400) AS Duration, v_location_trans.location, " +
                    "v_location_trans.country, IF (b.lastcancelled IS NOT NULL, 'Cancelled', IF (b.drop_off_time < now(), 'Completed', 'Booked')) AS State, ROUND(b.car_price*exchange_rate(b.reserv_num,b.version,?),2) AS OriginalSellingPrice, " +
                    "ROUND(b.car_price*exchange_rate(b.reserv_num,b.version,?),2) AS ActualSellingPrice, ROUND(if (b.lastcancelled is null,b.car_profit,0)*exchange_rate(b.reserv_num,b.version,?),2) AS CarProfit, " +
                    "ROUND(IFNULL(commission.comm*exchange_rate(b.reserv_num,b.version,?),0),2) AS CommissionValue, ROUND(if (b.lastcancelled is null,b.extra_profit,0)*exchange_rate(b.reserv_num,b.version,?),2) AS DERvalue, " +
                    "ROUND((if (b.lastcancelled is null,der_com,0)*exchange_rate(b.reserv_num,b.version,?)),2) AS DERcommission, " +
                    "ROUND(IFNULL((commission.comm*exchange_rate(b.reserv_num,b.version,?))+(if (b.lastcancelled is null,der_com,0)*exchange_rate(b.reserv_num,b.version,?)),0),2) AS Totalcommissionpayable, " +
                    "ROUND(b.discount*exchange_rate(b.reserv_num,b.version,?),2) AS discountEUR, " +
                    "ROUND((b.discount*exchange_rate(b.reserv_num,b.version,?) / ((b.discount*exchange_rate(b.reserv_num,b.version,?))+(b.car_price*exchange_rate(b.reserv_num,b.version,?))))*100,2) AS discpercent, " +
                    "ROUND((b.car_price*exchange_rate(b.reserv_num,b.version,?))+(b.discount*exchange_rate(b.reserv_num,b.version,?)),2) as price_without_discount, " +
                    "internal_class, b.mfc, IF(nonsubs.email IS NULL, 0 ,1) AS email_marketing_opt_out, b.money_moved_now, date_format(b.lastcancelled,'%Y-%m-%d %H:%i:%s') as lastcancelled, b.cur AS OriginalCurrency "
            );
            query.append("FROM(titan1.b,titan1.u,titan1.d,titan1.a) ");
            // Placeholder 15 must equal companyName exactly, so the subquery yields at most one
            // affiliate group.
            query.append(
                    "INNER JOIN(SELECT companyName,assignedCode,contactPerson,serverName FROM jupiter1.AFFILIATE WHERE jupiter1.AFFILIATE.companyName = ? GROUP BY companyName) usernames ON titan1.u.company = usernames.companyName "
            );
            query.append("LEFT JOIN u account_manager ON u.account_manager = account_manager.id ");
            // Unlike the other two queries, this LEFT JOIN keeps bookings whose language id has no
            // match.
            query.append("LEFT JOIN titan1.languages languages ON b.lang = languages.id ");
            query.append(
                    "LEFT JOIN titan1.v_location_trans ON (d.location_id = v_location_trans.location_id AND v_location_trans.lang = '33') "
            );
            query.append("LEFT JOIN titan1.b_additional_info ON b.reserv_num=b_additional_info.reserv_num ");
            query.append("LEFT JOIN titan1.b_additional ON b.reserv_num=b_additional.reserv_num ");
            query.append("LEFT JOIN titan1.commission ON b.commission = commission.id ");
            query.append("LEFT JOIN commission_funded_discount ON commission_funded_discount.reserv_num=b.reserv_num ");
            query.append("LEFT JOIN titan1.cor ON cor.id=b_additional.cor_id ");
            // LEFT JOIN here lets bookings with no payment-date row reach the rebook half of the
            // booked union, where fpd.payment_date is not tested.
            query.append("LEFT JOIN `cygnus-x1`.firstpaymentdate fpd ON fpd.reserv_num = b.reserv_num ");
            // Matches the booking number against rebook.id, so rebook.end_date is NULL for
            // bookings that were never rebooked and fails the BETWEEN.
            query.append("LEFT JOIN titan1.rebook ON titan1.b.reserv_num=titan1.rebook.id ");
            query.append("LEFT JOIN (SELECT NULL as email from dual) as nonsubs ON b.email = nonsubs.email ");
            query.append(
                    "WHERE b.affiliate_id = u.id AND b.car_id=a.id AND (commission_funded_discount.percent is null OR commission_funded_discount.percent=0) "
            );
            // These conditions are appended before the branch so that the copy taken for booked
            // reports already includes them.
            query.append("AND b.pick_up_loc = d.id AND b.QUOTE <> 1 ");

            // Completed here is filtered only by drop-off date, with no now() cap as in the other
            // two queries.
            if (queryType.isCompleted()) {
                query.append("AND b.drop_off_time BETWEEN ? AND ? ");
                query.append("AND b.lastcancelled IS NULL ");
            } else if (queryType.isCancelled()) {
                // Cancelled rows are chosen by the cancellation time itself falling in the range.
                query.append("AND b.lastcancelled BETWEEN ? AND ? ");
            } else if (queryType.isBooked()) {

                // Bookings paid in the period, united with rebookings that ended in the period
                StringBuilder query2 = new StringBuilder(query.toString());

                // query2 is copied before the payment-date filter is added, so this half filters
                // on rebook end date alone.
                query2.append("AND titan1.rebook.end_date BETWEEN ? AND ? ");
                query.append("AND fpd.payment_date BETWEEN ? AND ? ");

                // UNION without ALL removes identical rows, so a booking both paid and
                // rebook-ended in the range appears once. The caller binds 17 values for the first
                // half and then 17 for the second, with the payment range first and the rebook
                // range second.
                query.append("UNION ");
                query.append(query2.toString());
            }
        } catch (Exception e) {
            // The name passed here differs from the method name, so the report from Hale names
            // GetEasyCarReportQuery.
            new Hale(EmailDestinations.APPSUPPORT, "QueryBuilder", "GetEasyCarReportQuery", e);
            throw new QueryException(e.getMessage());
        }

        return query.toString();
    }

    /**
     * Matches one affiliate by company name like the EasyCar query, but most money columns are
     * left unrounded and State never reports Cancelled. A cancelled booking shows Completed or
     * Booked depending on its drop-off time.
     */
    protected static String getTravelClubReportQuery(BookingType queryType) throws QueryException {

        StringBuilder query = new StringBuilder();

        try {

            query.append(
                    "SELECT date_format(b.first_date,'%Y-%m-%d %H:%i:%s') as first_date, u.userid affiliatecode, CONVERT(CAST(CONVERT(usernames.companyName USING latin1) AS BINARY) USING utf8) affiliate_company, CONCAT(CONVERT(CAST(CONVERT(account_manager.firstname USING latin1) AS BINARY) USING utf8),' ',CONVERT(CAST(CONVERT(account_manager.lastname USING latin1) AS BINARY) USING utf8)) as account_manager, "
            );

            query.append(
                    "CONVERT(CAST(CONVERT(b.title USING latin1) AS BINARY) USING utf8) AS title, CONVERT(CAST(CONVERT(b.firstname USING latin1) AS BINARY) USING utf8) AS firstname, CONVERT(CAST(CONVERT(b.lastname USING latin1) AS BINARY) USING utf8) AS lastname, b.zip, b.Email, b.flight_no, b.reserv_num, 0 as rebook_without_fpd, languages.lang, cor.name AS cor, date_format(b.pick_up_time,'%Y-%m-%d %H:%i:%s') as pick_up_time, date_format(b.drop_off_time,'%Y-%m-%d %H:%i:%s') as drop_off_time, " +
                    "d.company, b_additional.pay_local, ad_plat, ad_camp, CEIL((UNIX_TIMESTAMP(b.drop_off_time) - UNIX_TIMESTAMP(b.pick_up_time)) / 86400) AS Duration, v_location_trans.location, " +
                    "v_location_trans.country, IF (b.drop_off_time < now(), 'Completed', 'Booked') AS State, b.car_price*exchange_rate(b.reserv_num,b.version,?) AS OriginalSellingPrice, " +
                    "b.car_price*exchange_rate(b.reserv_num,b.version,?) AS ActualSellingPrice, " +
                    "if (b.lastcancelled is null,b.car_profit,0)*exchange_rate(b.reserv_num,b.version,?) AS CarProfit, commission.comm*exchange_rate(b.reserv_num,b.version,?) AS CommissionValue, " +
                    "if (b.lastcancelled is null,b.extra_profit,0)*exchange_rate(b.reserv_num,b.version,?) AS DERvalue, " +
                    "ROUND((if (b.lastcancelled is null,der_com,0)*exchange_rate(b.reserv_num,b.version,?)),2) AS DERcommission, " +
                    "(commission.comm*exchange_rate(b.reserv_num,b.version,?))+ROUND((if (b.lastcancelled is null,der_com,0)*exchange_rate(b.reserv_num,b.version,?)),2) AS Totalcommissionpayable, " +
                    "b.discount*exchange_rate(b.reserv_num,b.version,?) ?, " +
                    "ROUND((b.discount*exchange_rate(b.reserv_num,b.version,?) / ((b.discount*exchange_rate(b.reserv_num,b.version,?))+(b.car_price*exchange_rate(b.reserv_num,b.version,?))))*100,2) AS discpercent, " +
                    "(b.car_price*exchange_rate(b.reserv_num,b.version,?))+(b.discount*exchange_rate(b.reserv_num,b.version,?)) as price_without_discount, " +
                    "internal_class, b.mfc, IF(nonsubs.email IS NULL, 0 ,1) AS email_marketing_opt_out, b.money_moved_now, b.lastcancelled FROM(titan1.b,titan1.u,titan1.d,titan1.a) "
            );

            // The company-name placeholder follows the rate placeholders in the select list.
            query.append(
                    "INNER JOIN(SELECT companyName,assignedCode,contactPerson,serverName FROM jupiter1.AFFILIATE WHERE jupiter1.AFFILIATE.companyName = ? GROUP BY companyName) usernames ON titan1.u.company = usernames.companyName "
            );
            query.append("LEFT JOIN u account_manager ON u.account_manager = account_manager.id ");
            query.append("INNER JOIN titan1.languages languages ON b.lang = languages.id ");
            query.append(
                    "LEFT JOIN titan1.v_location_trans ON (d.location_id = v_location_trans.location_id AND v_location_trans.lang = '33') "
            );
            query.append("LEFT JOIN titan1.b_additional_info ON b.reserv_num=b_additional_info.reserv_num ");
            query.append("LEFT JOIN titan1.b_additional ON b.reserv_num=b_additional.reserv_num ");
            query.append("LEFT JOIN titan1.commission ON b.commission = commission.id ");
            query.append("LEFT JOIN commission_funded_discount ON commission_funded_discount.reserv_num=b.reserv_num ");
            query.append("LEFT JOIN titan1.cor ON cor.id=b_additional.cor_id ");
            // Like the ESKY query, this INNER JOIN limits every result to bookings that have a
            // first-payment-date row.
            query.append("INNER JOIN `cygnus-x1`.firstpaymentdate fpd ON fpd.reserv_num = b.reserv_num ");
            query.append("LEFT JOIN (SELECT NULL as email from dual) as nonsubs ON b.email = nonsubs.email ");
            query.append(
                    "WHERE b.affiliate_id = u.id AND b.car_id=a.id AND (commission_funded_discount.percent is null OR commission_funded_discount.percent=0) "
            );

            // Only completed and booked add a date range, so a cancelled type falls through with
            // no date filter and no date placeholders.
            if (queryType.isCompleted()) {
                query.append("AND b.drop_off_time < now() ");
                query.append("AND b.drop_off_time BETWEEN ? AND ? ");
                query.append("AND b.lastcancelled IS NULL ");
            } else if (queryType.isBooked()) {
                query.append("AND fpd.payment_date BETWEEN ? AND ? ");
            }

            // Appended after the type filter, with no placeholders, so it does not shift the date
            // bounds.
            query.append("AND b.pick_up_loc = d.id AND b.QUOTE <> 1 ");
        } catch (Exception e) {
            // This passes the literal method name to Hale before the QueryException is thrown.
            new Hale(EmailDestinations.APPSUPPORT, "QueryBuilder", "getTravelClubReportQuery", e);
            throw new QueryException(e.getMessage());
        }

        return query.toString();
    }

}
