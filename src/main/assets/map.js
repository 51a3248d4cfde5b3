/*
 * The offline map page's script. It defines the global airMap that MapActivity calls:
 *   airMap.setPoints([{id, lat, lon, name, kind: "me"|"member"|"sos"|"task", tsMs}])
 *     replaces the points, each drawn as a circle marker coloured by kind (no marker images,
 *     since only the page's own files are served);
 *   airMap.setPack({url, name, maxzoom, bbox: [minLon, minLat, maxLon, maxLat]} | null)
 *     shows that PMTiles pack as the base layer through protomaps-leaflet, or clears it.
 * The view fits the first points it gets, or else the first pack's bbox.
 */
var airMap = (function () {
  var COLORS = { me: "#4CC3E0", member: "#EEF2F4", sos: "#D50000", task: "#F2B441" };
  var map = L.map("map", { zoomControl: false, attributionControl: false }).setView([0, 0], 2);
  var dots = L.layerGroup().addTo(map);
  var base = null;
  var fitted = false;

  function setPoints(points) {
    dots.clearLayers();
    var where = [];
    points.forEach(function (p) {
      L.circleMarker([p.lat, p.lon], {
        radius: p.kind === "sos" ? 11 : 8, color: "#0E1820", weight: 2,
        fillColor: COLORS[p.kind] || "#A9B6BF", fillOpacity: 1
      }).bindTooltip(p.name).addTo(dots);
      where.push([p.lat, p.lon]);
    });
    if (!fitted && where.length) {
      fitted = true;
      map.fitBounds(L.latLngBounds(where).pad(0.3), { maxZoom: 16 });
    }
  }

  function setPack(pack) {
    if (base) { map.removeLayer(base); base = null; }
    if (!pack) return;
    base = protomapsL.leafletLayer({ url: pack.url, maxDataZoom: pack.maxzoom, flavor: "dark", lang: "en" });
    base.addTo(map);
    if (!fitted) {
      fitted = true;
      var b = pack.bbox;
      map.fitBounds([[b[1], b[0]], [b[3], b[2]]]);
    }
  }

  return { setPoints: setPoints, setPack: setPack };
})();
