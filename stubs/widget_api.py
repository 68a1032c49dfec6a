#!/usr/bin/env python3
"""Stand-in for the app's server, widget_api.php: a small working replacement, not the real server.

It answers https://<host>/widget_api.php on 127.0.0.1:443 with the JSON the widgets read, computed
from an agenda data file (see agenda.json) and the clock in Europe/Paris:
  ?stream=1&days=N   N days from today
  ?offset=K&days=7   the week, Monday to Sunday, K weeks from this one

Usage: widget_api.py DATA_FILE CERT_FILE KEY_FILE [PORT]
"""
import datetime
import json
import ssl
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse
from zoneinfo import ZoneInfo

PARIS = ZoneInfo("Europe/Paris")
DAY_NAMES = ["Lundi", "Mardi", "Mercredi", "Jeudi", "Vendredi", "Samedi", "Dimanche"]
MONTH_NAMES = ["Janvier", "Février", "Mars", "Avril", "Mai", "Juin", "Juillet", "Août",
               "Septembre", "Octobre", "Novembre", "Décembre"]
EVENT_FIELDS = ("title", "start", "end", "color", "location", "calName", "className")


def events_on(data, date):
    """The weekly entries for the date's weekday (1 = Monday) and the one-off entries of the date."""
    found = [e for e in data.get("weekly", []) if e.get("weekday") == date.isoweekday()]
    found += [e for e in data.get("events", []) if e.get("date") == date.isoformat()]
    return sorted(({k: e.get(k, "") for k in EVENT_FIELDS} for e in found), key=lambda e: e["start"])


def has_custody(data, date):
    custody = data.get("custody", {})
    return date.isoweekday() in custody.get("weekdays", []) or date.isoformat() in custody.get("dates", [])


def day_json(data, date, today):
    custody = has_custody(data, date)
    return {
        "date": date.isoformat(),
        "dayName": DAY_NAMES[date.weekday()][:3],
        "dayNameFull": DAY_NAMES[date.weekday()],
        "dayNum": str(date.day),
        "monthName": MONTH_NAMES[date.month - 1],
        "isToday": date == today,
        "isTomorrow": date == today + datetime.timedelta(days=1),
        "isWeekend": date.weekday() >= 5,
        "hasDaughter": custody,
        "custodyTitle": data.get("custody", {}).get("title", "") if custody else "",
        "events": events_on(data, date),
    }


def today_glance(data, now):
    """Today's status: the event in progress, else the next one, else finished or free."""
    today = now.date()
    clock = now.strftime("%H:%M")
    events = events_on(data, today)
    glance = {
        "status_type": "free",
        "title": "Aucun rendez-vous",
        "has_daughter": has_custody(data, today),
        "daughter_title": data.get("custody", {}).get("title", ""),
        "day_name": DAY_NAMES[today.weekday()],
        "date_full": "%d %s" % (today.day, MONTH_NAMES[today.month - 1].lower()),
    }
    current = [e for e in events if e["start"] <= clock < e["end"]]
    upcoming = [e for e in events if e["start"] > clock]
    if current:
        event, status, badge = current[0], "in_progress", "Jusqu'à " + current[0]["end"]
    elif upcoming:
        event, status, badge = upcoming[0], "upcoming", "À venir"
    elif events:
        event, status, badge = events[-1], "finished", "Terminé"
    else:
        return glance
    glance.update({
        "status_type": status,
        "title": event["title"],
        "time_str": "%s–%s" % (event["start"], event["end"]),
        "subtitle": event["location"],
        "color": event["color"] or "indigo",
        "status_badge": badge,
    })
    return glance


def answer(data, query, now):
    today = now.date()
    count = int(query.get("days", ["7"])[0])
    if "stream" in query:
        first = today
    else:
        monday = today - datetime.timedelta(days=today.weekday())
        first = monday + datetime.timedelta(weeks=int(query.get("offset", ["0"])[0]))
    dates = [first + datetime.timedelta(days=i) for i in range(count)]
    days = [day_json(data, d, today) for d in dates]
    week = first.isocalendar()[1]
    return {
        "todayDate": today.isoformat(),
        "monthLabel": "%s %d" % (MONTH_NAMES[first.month - 1], first.year),
        "weekNumber": week,
        "weekLabel": "Semaine %d • %d %s – %d %s" % (week, dates[0].day, MONTH_NAMES[dates[0].month - 1],
                                                    dates[-1].day, MONTH_NAMES[dates[-1].month - 1]),
        "hasDaughter": any(d["hasDaughter"] for d in days),
        "weather": data.get("weather", {}),
        "todayGlance": today_glance(data, now),
        "days": days,
    }


class Handler(BaseHTTPRequestHandler):
    data_file = None

    def log_message(self, *args):
        pass

    def do_GET(self):
        url = urlparse(self.path)
        if url.path != "/widget_api.php":
            self.send_error(404)
            return
        try:
            with open(self.data_file, encoding="utf-8") as f:
                data = json.load(f)
            body = json.dumps(answer(data, parse_qs(url.query), datetime.datetime.now(PARIS)), ensure_ascii=False)
        except (ValueError, OSError) as e:
            self.send_error(400, str(e))
            return
        payload = body.encode("utf-8")
        self.send_response(200)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(payload)))
        self.end_headers()
        self.wfile.write(payload)


def main():
    data_file, cert, key = sys.argv[1:4]
    port = int(sys.argv[4]) if len(sys.argv) > 4 else 443
    Handler.data_file = data_file
    server = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(cert, key)
    server.socket = context.wrap_socket(server.socket, server_side=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
